/*
 * Immutable AutoValue form of the hub's bundle index, read by Jackson through its builder. Keys it
 * does not know are ignored.
 */
package org.zennoren.plugins.illuminate.illuminatehub.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * The bundle index served by the content hub: one entry per bundle variant.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BundleIndex.Builder.class)
public abstract class BundleIndex {
    private static final String FIELD_BUNDLES = "bundles";

    @JsonProperty(FIELD_BUNDLES)
    public abstract List<BundleIndexEntry> bundles();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Because the list defaults to empty, an index without a bundles key reads as no
            // bundles instead of failing in build.
            return new AutoValue_BundleIndex.Builder().bundles(List.of());
        }

        @JsonProperty(FIELD_BUNDLES)
        public abstract Builder bundles(List<BundleIndexEntry> bundles);

        public abstract BundleIndex build();
    }
}
