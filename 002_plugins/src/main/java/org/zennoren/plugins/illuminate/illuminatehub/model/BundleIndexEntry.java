package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One bundle in the hub index: its version, the variant type it is served as, and whether it is a
 * prerelease.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BundleIndexEntry {
    public enum Type {
        OPEN, CLOUD_OPERATIONS, CLOUD_SECURITY, STANDARD_OPERATIONS, STANDARD_SECURITY
    }

    @JsonProperty("version")
    public abstract String version();

    @JsonProperty("type")
    public abstract Type type();

    @JsonProperty("prerelease")
    public abstract boolean prerelease();

    @JsonCreator
    public static BundleIndexEntry create(@JsonProperty("version") String version,
                                          @JsonProperty("type") Type type,
                                          @JsonProperty("prerelease") boolean prerelease) {
        return new AutoValue_BundleIndexEntry(version, type, prerelease);
    }
}
