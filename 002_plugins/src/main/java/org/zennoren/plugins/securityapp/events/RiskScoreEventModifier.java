/*
 * Scores events by risk and writes a raw and a normalized score onto each event.
 * additionalSearchTypes adds two pivots to the event query, and eventModifierData stores their
 * results under EVENT_MODIFIER_KEY. accept later reads them back from the event context.
 * Aggregation and sigma events score as severity times definition priority times an asset factor,
 * and the handler records that raw score per asset. Anomaly events score from confidence and
 * grade, and other types get no score. Without a valid security license, accept leaves the event
 * unchanged.
 */
package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.events.processor.modifier.EventModifierException;
import org.zennoren.plugins.license.api.LicenseConstants;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.InMemoryAssetService;
import org.zennoren.plugins.securityapp.asset.NormalizedRiskScoreCalculator;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.Pivot;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.plugins.views.search.searchtypes.pivot.buckets.Values;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Average;
import org.zennoren.plugins.views.search.searchtypes.pivot.series.Count;
import org.graylog2.plugin.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RiskScoreEventModifier implements EventModifier, EventQuerySearchTypeSupplier {
    private static final Logger LOG = LoggerFactory.getLogger(RiskScoreEventModifier.class);
    public static final String RAW_RISK_SCORE_FIELD = "raw_risk";
    public static final String NORMALIZED_RISK_SCORE_FIELD = "normalized_risk";
    /**
     * Fallback severity for a severity value that is present but unusable: a non-Integer message
     * field, or a pivot average that is missing, not a Double, infinite or NaN.
     */
    private final static int LOW_SEVERITY_LEVEL = 2;
    public static final String EVENT_MODIFIER_KEY = "risk-modifier";
    /**
     * These two ids name the pivots in additionalSearchTypes and are also the lookup keys in
     * eventModifierData, so each pair must stay equal.
     */
    public static final String ASSET_AGGREGATION_ID = "risk-score-assets";
    public static final String SEVERITY_AGGREGATION_ID = "alert-severity";
    /**
     * Factor for an asset that has no priority set, which makes it neutral in the product.
     */
    private static final int DEFAULT_ASSET_PRIORITY = 1;
    /**
     * The asset service supplies asset lookups by id and the highest priority in use, which caps
     * each asset factor.
     */
    private final InMemoryAssetService inMemoryAssetService;
    private final LicenseManager licenseManager;
    private final AssetEventRiskScoreHandler eventRiskScoreHandler;

    @Inject
    public RiskScoreEventModifier(InMemoryAssetService inMemoryAssetService,
                                  LicenseManager licenseManager,
                                  AssetEventRiskScoreHandler eventRiskScoreHandler) {
        this.inMemoryAssetService = inMemoryAssetService;
        this.licenseManager = licenseManager;
        this.eventRiskScoreHandler = eventRiskScoreHandler;
    }

    /**
     * The first pivot gives one row per distinct associated_assets value, with no limit and with
     * empty values skipped. The second has no row groups, so its one row holds the average
     * alert_severity_level that extractLogSeverity reads.
     */
    @Nonnull
    @Override
    public Set<SearchType> additionalSearchTypes(EventDefinition eventDefinition) {
        return Set.of(
                Pivot.builder()
                        .id(ASSET_AGGREGATION_ID)
                        .rowGroups(
                                Values.builder()
                                        .field("associated_assets")
                                        .limit(Integer.MAX_VALUE)
                                        .skipEmptyValues()
                                        .build()
                        )
                        .rollup(false)
                        .series(
                                Count.builder()
                                        .id("risk-score-assets")
                                        .field("associated_assets")
                                        .build()
                        )
                        .build(),
                Pivot.builder()
                        .id(SEVERITY_AGGREGATION_ID)
                        .rollup(false)
                        .series(
                                Average.builder()
                                        .id("alert-severity")
                                        .field("alert_severity_level")
                                        .build()
                        )
                        .build()
        );
   }

    /**
     * A pivot absent from results gives a null field in ModifierState. extractAssets turns that
     * into no assets, and extractLogSeverity turns it into LOW_SEVERITY_LEVEL.
     */
    @Nonnull
    @Override
    public Map<String, Object> eventModifierData(Map<String, SearchType.Result> results) {
        final var assetResult = (PivotResult) results.get(ASSET_AGGREGATION_ID);
        final var severityResult = (PivotResult) results.get(SEVERITY_AGGREGATION_ID);
        return Map.of(EVENT_MODIFIER_KEY, new ModifierState(assetResult, severityResult));
    }

    /**
     * Carries the pivot results from eventModifierData to accept through the event context's
     * modifier state map.
     */
    record ModifierState(PivotResult assetResult, PivotResult severityResult) {
    }

    @Override
    public void accept(EventWithContext eventWithContext, EventDefinition eventDefinition) throws EventModifierException {
        if (!licenseManager.hasValidLicense(LicenseConstants.LICENSE_SECURITY_URI)) {
            return;
        }
        final Event event = eventWithContext.event();
        final EventDto dto = event.toDto();
        // Any exception below, such as a failed cast or a missing anomaly field, becomes an
        // EventModifierException. The anomaly branch handles its own parse failures first.
        try {
            switch (dto.eventDefinitionType()) {
                case "aggregation-v1", "sigma-v1" -> {
                    // Only aggregation-v1 definitions with at least one series use the pivot
                    // results. Sigma events and aggregation definitions without series read the
                    // message context instead.
                    boolean isAggregationQuery = false;
                    if (dto.eventDefinitionType().equals("aggregation-v1")) {
                        final var config = (AggregationEventProcessorConfig) eventDefinition.config();
                        isAggregationQuery = !config.series().isEmpty();
                    }
                    // These defaults stay when neither source applies, for example an aggregation
                    // query with no stored state. In that case the score is the priority times the
                    // factor for no assets.
                    double logSeverityFactor = 1.0;
                    Set<String> associatedAssets = Set.of();

                    final Optional<ModifierState> modifierState = Optional.ofNullable((ModifierState) eventWithContext.eventModifierState().get(EVENT_MODIFIER_KEY));
                    if (isAggregationQuery && modifierState.isPresent()) {
                        final ModifierState state = modifierState.get();
                        associatedAssets = extractAssets(state.assetResult);
                        logSeverityFactor = extractLogSeverity(state.severityResult);
                    } else if (eventWithContext.messageContext().isPresent()) {
                        final Message message = eventWithContext.messageContext().get();
                        var assetsValue = message.getField("associated_assets");
                        // Only a Collection value yields assets, and each element is turned into a
                        // String. A single non-collection value gives no assets.
                        if (assetsValue instanceof Collection<?> ids) {
                            associatedAssets = ids.stream().map(String::valueOf).collect(Collectors.toSet());
                        }
                        // An Integer is used as is, any other present type gives
                        // LOW_SEVERITY_LEVEL, and an absent field gives 1. For example, the String
                        // "3" gives 2.
                        logSeverityFactor = Optional.ofNullable(message.getField("alert_severity_level"))
                                .map(severityField -> severityField instanceof Integer logSeverityObj ? logSeverityObj : LOW_SEVERITY_LEVEL)
                                .orElse(1);
                    }

                    double assetFactor = computeAssetRiskFactor(associatedAssets);
                    // Example: severity 3, definition priority 2 and asset factor 4 give a raw
                    // score of 24.
                    double rawRiskScore = (logSeverityFactor * eventDefinition.priority()) * assetFactor;
                    event.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                    event.setScore(NORMALIZED_RISK_SCORE_FIELD, NormalizedRiskScoreCalculator.calculate(rawRiskScore));
                    event.addAssociatedAssets(associatedAssets);

                    // The handler gets the unrounded raw score, while the event holds the rounded
                    // one.
                    eventRiskScoreHandler.saveRiskScoreForAssets(associatedAssets, rawRiskScore, dto.eventDefinitionId());
                }
                case "anomaly-v1" -> {
                    try {
                        // Confidence is parsed as a percentage with the "0%" pattern, so "85%"
                        // becomes 0.85. A missing value escapes these catches and becomes an
                        // EventModifierException through the outer catch.
                        final Number confidenceNumber = new DecimalFormat("0%", new DecimalFormatSymbols(Locale.ENGLISH)).parse(dto.fields().get("confidence"));
                        final double confidence = confidenceNumber.doubleValue();
                        // A non-numeric grade lands in the NumberFormatException catch. A missing
                        // grade throws NullPointerException, which the outer catch wraps.
                        final double anomalyGrade = Double.parseDouble(dto.fields().get("anomaly_grade"));
                        // Example: confidence "85%" (0.85) and grade 0.5 give 0.85 × 0.5 × 100 =
                        // 42.5.
                        final double rawRiskScore = confidence * anomalyGrade * 100;
                        event.setScore(RAW_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                        // For anomalies the normalized score is the rounded raw score itself, not
                        // the result of NormalizedRiskScoreCalculator.
                        event.setScore(NORMALIZED_RISK_SCORE_FIELD, RiskScoreRounder.round(rawRiskScore));
                    } catch (ParseException e) {
                        // A parse failure only logs, so the event keeps no risk scores and
                        // processing goes on.
                        LOG.debug("Failed to parse anomaly confidence. Risk score for event [{}] will not be calculated.", eventWithContext.event().getId(), e);
                    } catch (NumberFormatException e) {
                        LOG.debug("Failed to parse anomaly grade. Risk score for event [{}] will not be calculated.", eventWithContext.event().getId(), e);
                    }
                }
                // Correlation events get no score here; only a debug line is logged.
                case "correlation-v1" -> LOG.debug("Implement risk scoring for CorrelationEvent");
                default -> LOG.debug("Skipping risk score calculation for event definition type: {}", dto.eventDefinitionType());
            }
        } catch (Exception e) {
            // Every failure inside the switch, apart from the two caught parse errors, leaves
            // through this exception.
            throw new EventModifierException("Unable to calculate risk score", true, true, e);
        }
    }

    /**
     * Each pivot row holds one asset id as its first row-group key. Duplicate ids collapse in the
     * set. A missing result gives no assets.
     */
    private Set<String> extractAssets(PivotResult assetResult) {
        return assetResult == null ? Set.of() : assetResult.rows().stream()
                .flatMap(row -> Stream.of(row.key().get(0)))
                .collect(Collectors.toSet());
    }

    /**
     * Reads the first value of the first row. An empty row list, a null result or any other
     * exception gives LOW_SEVERITY_LEVEL, not the default of 1 that the message path uses for a
     * missing field.
     */
    private double extractLogSeverity(PivotResult severityResult) {
        try {
            Object value = severityResult.rows().get(0).values().get(0).value();
            return value instanceof Double d && !d.isInfinite() && !d.isNaN() ? d : LOW_SEVERITY_LEVEL;
        } catch (Exception e) {
            return LOW_SEVERITY_LEVEL;
        }
    }

    /**
     * For a set of associated assets, computes the risk factor of each known asset and returns the highest one.
     * Returns 1 if none of the assets is known.
     */
    double computeAssetRiskFactor(Set<String> associatedAssetIds) {
        Set<AssetDto> assets = inMemoryAssetService.findAssetsByIds(associatedAssetIds);
        // The cap is at least 1, so an empty or all-zero priority set still lets a prioritized
        // asset score 1. For example, with a highest priority of 0, an asset of priority 3 is
        // capped to 1.
        final int highestPriority = Math.max(inMemoryAssetService.getHighestPriority(), 1);

        // Ids unknown to the service give no factor, and an empty result falls back to 1. Example:
        // with a highest priority of 5, assets of priority 2 and no priority give factors 2 and 1,
        // so the result is 2.
        return assets
                .stream()
                .map(asset -> computeFactor(asset, highestPriority))
                .mapToDouble(Integer::doubleValue).max()
                .orElse(1);
    }

    /**
     * An asset without a priority is treated as neutral (factor 1).
     * An asset with a priority higher than the highest known priority returns highestPriority.
     */
    private static int computeFactor(AssetDto asset, int highestPriority) {
        Integer priority = asset.priority();
        if (priority == null) {
            return DEFAULT_ASSET_PRIORITY;
        }
        if (priority > highestPriority) {
            return highestPriority;
        }
        // A higher priority number gives a larger factor, on the same scale as the cap above.
        // Example: with highestPriority 5, priority 1 gives 1 and priority 5 gives 5.
        return priority;
    }
}
