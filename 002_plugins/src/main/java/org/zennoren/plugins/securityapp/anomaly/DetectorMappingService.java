package org.zennoren.plugins.securityapp.anomaly;

import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorConfig;
import org.zennoren.plugins.securityapp.anomaly.config.DetectorDefinition;

/**
 * Maps detector definitions to stored configurations, and feature fields to their stored form.
 */
public final class DetectorMappingService {
    private DetectorMappingService() {
    }

    /**
     * A new configuration of the definition: disabled, not yet created in the search cluster.
     */
    public static DetectorConfig mapDetectorToConfig(DetectorDefinition definition) {
        return DetectorConfig.builder()
                .name(definition.name())
                .title(definition.title())
                .description(definition.description())
                .remediationSteps(definition.remediationSteps())
                .timeField(definition.timeField())
                .indices(definition.indices())
                .featureFields(definition.featureFields())
                .categoryField(definition.categoryField())
                .detectorIntervalMinutes(definition.detectorIntervalMinutes())
                .windowDelayMinutes(definition.windowDelayMinutes())
                .shingleSize(definition.shingleSize())
                .build();
    }

    /**
     * The feature fields as documents with the stored field names; null gives an empty list.
     */
    public static List<Bson> toBson(List<DetectorConfig.FeatureField> featureFields) {
        if (featureFields == null) {
            return List.of();
        }
        return featureFields.stream()
                .<Bson>map(f -> new Document("name", f.name())
                        .append("field", f.field())
                        .append("aggregation", f.aggregation())
                        .append("enabled", f.enabled()))
                .toList();
    }
}
