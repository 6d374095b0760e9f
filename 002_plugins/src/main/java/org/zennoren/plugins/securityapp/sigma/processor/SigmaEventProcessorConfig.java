/*
 * Describes how the event definition of one Sigma rule runs. It holds the rule id, the streams and
 * stream categories, the search window and schedule values, and search filters. Builder.create,
 * used both by builder() and by Jackson, presets only the type to TYPE_NAME. Every other
 * non-@Nullable property has no default, so code or JSON must supply it or build throws. Unknown
 * JSON fields are ignored.
 */
package org.zennoren.plugins.securityapp.sigma.processor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.events.processor.EventProcessorConfig;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * The event processor config of a Sigma rule's event definition: the rule, the streams it searches,
 * the time range and the schedule.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaEventProcessorConfig.Builder.class)
public abstract class SigmaEventProcessorConfig implements EventProcessorConfig {
    /**
     * The type tag this config carries. create sets it, so JSON without a type still gets it,
     * while a type value in the JSON replaces it.
     */
    public static final String TYPE_NAME = "sigma-v1";

    @Override
    @JsonProperty("type")
    public abstract String type();

    /**
     * Required; AutoValue rejects null here and build throws when it is missing.
     */
    @JsonProperty("sigma_rule_id")
    public abstract String sigmaRuleId();

    /**
     * Unlike SigmaRuleDto, streams, stream categories and filters have no empty default here. They
     * must be given explicitly, even when empty.
     */
    @JsonProperty("streams")
    public abstract Set<String> streams();

    @JsonProperty("stream_categories")
    public abstract Set<String> streamCategories();

    @JsonProperty("execute_every_ms")
    public abstract long executeEveryMs();

    @JsonProperty("search_within_ms")
    public abstract long searchWithinMs();

    /**
     * A primitive flag with no default, so it must be set even when both cron fields are left
     * null.
     */
    @JsonProperty("use_cron_scheduling")
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty("cron_expression")
    public abstract String cronExpression();

    @Nullable
    @JsonProperty("cron_timezone")
    public abstract String cronTimezone();

    @JsonProperty("filters")
    public abstract List<UsedSearchFilter> filters();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // The single place the type is preset. Both builder() and Jackson deserialization
            // start here, so every built config has a type unless one is set to null, which
            // throws.
            return new AutoValue_SigmaEventProcessorConfig.Builder().type(TYPE_NAME);
        }

        @JsonProperty("type")
        public abstract Builder type(String type);

        @JsonProperty("sigma_rule_id")
        public abstract Builder sigmaRuleId(String sigmaRuleId);

        @JsonProperty("streams")
        public abstract Builder streams(Set<String> streams);

        @JsonProperty("stream_categories")
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty("execute_every_ms")
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty("search_within_ms")
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty("use_cron_scheduling")
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty("cron_expression")
        public abstract Builder cronExpression(String cronExpression);

        @JsonProperty("cron_timezone")
        public abstract Builder cronTimezone(String cronTimezone);

        @JsonProperty("filters")
        public abstract Builder filters(List<UsedSearchFilter> filters);

        public abstract SigmaEventProcessorConfig build();
    }
}
