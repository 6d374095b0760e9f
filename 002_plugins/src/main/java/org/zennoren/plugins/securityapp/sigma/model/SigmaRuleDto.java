package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.sigma.SigmaRule;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored Sigma rule: the parsed rule and whether it is enabled.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaRuleDto.Builder.class)
public abstract class SigmaRuleDto {
    public static final String FIELD_PARSED_RULE = "parsed_rule";
    public static final String FIELD_ENABLED = "enabled";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FIELD_PARSED_RULE)
    public abstract SigmaRule parsedRule();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaRuleDto.Builder().enabled(false);
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_PARSED_RULE)
        public abstract Builder parsedRule(SigmaRule parsedRule);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        public abstract SigmaRuleDto build();
    }
}
