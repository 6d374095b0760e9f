package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The definition of an anomaly detector as it is delivered: what it watches and how often. Saving
 * it makes a stored, disabled detector configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DetectorDefinition(@JsonProperty("name") String name,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("description") String description,
                                 @JsonProperty("remediation_steps") String remediationSteps,
                                 @JsonProperty("time_field") String timeField,
                                 @JsonProperty("indices") List<String> indices,
                                 @JsonProperty("feature_fields") List<DetectorConfig.FeatureField> featureFields,
                                 @JsonProperty("category_field") String categoryField,
                                 @JsonProperty("detector_interval_minutes") int detectorIntervalMinutes,
                                 @JsonProperty("window_delay_minutes") int windowDelayMinutes,
                                 @JsonProperty("shingle_size") int shingleSize) {
}
