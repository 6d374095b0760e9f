/*
 * Immutable cluster setting holding the optional default priority id, read from and written to
 * JSON under "default_priority_id" through its AutoValue builder.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * Cluster-wide settings of investigations: the id of the default priority, if one is set.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = InvestigationsConfig.Builder.class)
public abstract class InvestigationsConfig {
    @Nullable
    @JsonProperty("default_priority_id")
    public abstract String defaultPriorityId();

    /**
     * Nothing is set, so the default priority id is null and no level is the default.
     */
    public static InvestigationsConfig createDefault() {
        return Builder.create().build();
    }

    /**
     * toBuilder().defaultPriorityId(id).build() gives a changed copy and leaves the original as it
     * was.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_InvestigationsConfig.Builder();
        }

        @JsonProperty("default_priority_id")
        public abstract Builder defaultPriorityId(@Nullable String defaultPriorityId);

        public abstract InvestigationsConfig build();
    }
}
