/*
 * Checks the risk score event modifier in a host started fresh for each test, so the three
 * priorities and the "web" asset made in setup are new every time. One test covers the search
 * types the modifier adds and the state it builds from their results. One shows that accept leaves
 * an event's scores and associated assets empty in this host. The last computes an asset factor,
 * saves a score through the asset risk handler and reads the stored values back.
 */
package org.zennoren.plugins.securityapp.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.Message;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventWithContext;
import org.zennoren.events.processor.EventDefinition;
import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.events.processor.aggregation.AggregationEventProcessorConfig;
import org.zennoren.plugins.securityapp.asset.AssetEventRiskScoreHandler;
import org.zennoren.plugins.securityapp.asset.AssetService;
import org.zennoren.plugins.securityapp.asset.PriorityService;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.views.search.SearchType;
import org.zennoren.plugins.views.search.searchtypes.pivot.PivotResult;
import org.zennoren.stubs.host.HostStart;

class RiskScoreEventModifierTest {
    private HostStart host;
    private RiskScoreEventModifier modifier;
    private AssetDto asset;

    @BeforeEach
    void start() throws Exception {
        // Each test starts its own host from empty settings and stop closes it, so no priority,
        // asset or score carries over between tests.
        host = HostStart.start(new Properties());
        modifier = host.injector().getInstance(RiskScoreEventModifier.class);
        final PriorityService priorities = host.injector().getInstance(PriorityService.class);
        // The priorities must exist before the asset is built with priority 3, which the asset
        // factor in the scoring test is taken from.
        List.of("Low", "Medium", "High").forEach(priorities::create);
        // The asset is found again by the name "web" in the scoring test to read the scores stored
        // on it.
        asset = host.injector().getInstance(AssetService.class).createAsset(AssetDto.builder().name("web")
                .details(new MachineAsset.Details(List.of("web"), List.of(), List.of())).priority(3).build());
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * A minimal event definition whose accessors come from the record components; its priority is
     * one factor of the raw risk score.
     */
    private record Definition(String id, int priority, EventProcessorConfig config) implements EventDefinition {
    }

    /**
     * The id "definition-1" matches the event's definition id and the id the score is saved under;
     * the aggregation config has an empty query and no series.
     */
    private static EventDefinition definition(int priority) {
        return new Definition("definition-1", priority, new AggregationEventProcessorConfig("", List.of()));
    }

    @Test
    void addsSearchTypesAndHandsTheirResultsOn() {
        // Compared as sets, so the order of the added search types does not matter, but both ids
        // must be there and no others.
        assertEquals(Set.of(RiskScoreEventModifier.ASSET_AGGREGATION_ID, RiskScoreEventModifier.SEVERITY_AGGREGATION_ID),
                modifier.additionalSearchTypes(definition(1)).stream().map(SearchType::id).collect(Collectors.toSet()));
        // An empty pivot result with a total of 0 stands for the asset aggregation's output.
        final PivotResult assets = new PivotResult(RiskScoreEventModifier.ASSET_AGGREGATION_ID, List.of(), 0);
        // Only the asset result is passed in, so the severity slot of the state comes out null.
        final Map<String, Object> data = modifier.eventModifierData(Map.of(RiskScoreEventModifier.ASSET_AGGREGATION_ID, assets));
        // The state sits under EVENT_MODIFIER_KEY as a ModifierState pairing the asset result with
        // the severity result.
        assertEquals(new RiskScoreEventModifier.ModifierState(assets, null), data.get(RiskScoreEventModifier.EVENT_MODIFIER_KEY));
    }

    @Test
    void leavesEventUnscoredWithoutLicence() throws Exception {
        final Event event = new Event("event-1", "aggregation-v1", "definition-1", Map.of());
        // The message names the stored asset and severity 3, yet neither a score nor an associated
        // asset ends up on the event.
        modifier.accept(EventWithContext.create(event, new Message(Map.of(
                "associated_assets", List.of(asset.id()), "alert_severity_level", 3))), definition(2));
        assertTrue(event.getScores().isEmpty());
        assertTrue(event.getAssociatedAssets().isEmpty());
    }

    @Test
    void scoresAggregationEventFromSeverityPrioritiesAndAsset() {
        // Of three priorities, the asset's highest one, 3, gives the factor 3; unknown ids count for nothing.
        final double assetFactor = modifier.computeAssetRiskFactor(Set.of(asset.id(), "unknown"));
        assertEquals(3.0, assetFactor);
        // Raw score worked through: severity 3.0 × definition priority 2 × asset factor 3.0 =
        // 18.0.
        final double rawRiskScore = 3.0 * definition(2).priority() * assetFactor;
        // The score is saved for the one stored asset only and is keyed by the definition id.
        host.injector().getInstance(AssetEventRiskScoreHandler.class).saveRiskScoreForAssets(Set.of(asset.id()), rawRiskScore, "definition-1");

        // The asset is read back from storage, because the DTO from setup holds none of the saved
        // values.
        final AssetDto scored = host.injector().getInstance(AssetService.class).getWithName("web").orElseThrow();
        // With a single saved score, the raw, normalized and highest values all come out as 18.0.
        assertEquals(18.0, scored.riskScore());
        assertEquals(18.0, scored.normalizedRiskScore());
        assertEquals(18.0, scored.highestRiskScore());
    }
}
