/*
 * An immutable AutoValue rule that Jackson writes through the annotated getters and reads through
 * the Builder: create() starts an empty builder, each property goes to its annotated setter, and
 * build() makes the rule. SigmaRuleParser fills the same builder from YAML and uses the FIELD_
 * constants as its keys.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A parsed Sigma rule. Absent values are left out of the stored document, so rules without an id
 * are not held by the unique index on the id.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonDeserialize(builder = SigmaRule.Builder.class)
public abstract class SigmaRule {
    /**
     * The JSON names of the properties, and also the YAML keys the parser reads.
     */
    public static final String FIELD_ID = "id";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_LEVEL = "level";
    public static final String FIELD_TAGS = "tags";
    public static final String FIELD_DETECTION = "detection";

    /**
     * The parser maps a level case-insensitively by its upper-case name, so 'high' gives HIGH.
     */
    public enum Level { INFORMATIONAL, LOW, MEDIUM, HIGH, CRITICAL }

    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    /**
     * Not nullable, so build() throws when no title was set.
     */
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @Nullable
    @JsonProperty(FIELD_LEVEL)
    public abstract Level level();

    @Nullable
    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    /**
     * The selections by name and the condition over them, as written in the rule.
     */
    @JsonProperty(FIELD_DETECTION)
    public abstract Map<String, Object> detection();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * A builder holding this rule's values, for a copy with some of them changed.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaRule.Builder();
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(String id);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_LEVEL)
        public abstract Builder level(Level level);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        /**
         * Required like the title, so a builder without a detection fails in build().
         */
        @JsonProperty(FIELD_DETECTION)
        public abstract Builder detection(Map<String, Object> detection);

        public abstract SigmaRule build();
    }
}
