package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A parsed Sigma rule.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaRule.Builder.class)
public abstract class SigmaRule {
    public static final String FIELD_TAGS = "tags";

    @Nullable
    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaRule.Builder();
        }

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        public abstract SigmaRule build();
    }
}
