/*
 * Holds one stored Sigma rule, read and written by Jackson and MongoJack under the FIELD_ names.
 * DBSigmaRuleService uses the same names to build its queries and its unique index on the parsed
 * rule's id. Deserialization goes through Builder.create, so a document lacking scope, streams,
 * stream categories, filters, notifications, the cron flag or the enabled flag gets the defaults
 * set there. Unknown fields are ignored. The parsed rule, the rule source and the two millisecond
 * periods have no default and must be present. toBuilder lets DBSigmaRuleService.save return a
 * copy carrying the id it got on insert.
 */
package org.zennoren.plugins.securityapp.sigma.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.database.entities.DefaultEntityScope;
import org.graylog2.database.entities.ScopedEntity;
import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.sigma.SigmaRule;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored Sigma rule: its source and the parsed rule, how its event definition searches and is
 * scheduled, and whether it is enabled.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SigmaRuleDto.Builder.class)
public abstract class SigmaRuleDto extends ScopedEntity {
    /**
     * Field names in the stored document. DBSigmaRuleService joins FIELD_PARSED_RULE with
     * SigmaRule field names, as in parsed_rule.title, to reach nested values. Renaming one changes
     * which stored data its queries and the unique index find.
     */
    public static final String FIELD_PARSED_RULE = "parsed_rule";
    public static final String FIELD_RULE_SOURCE = "rule_source";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_STREAMS = "streams";
    public static final String FIELD_STREAM_CATEGORIES = "stream_categories";
    public static final String FIELD_EXECUTE_EVERY_MS = "execute_every_ms";
    public static final String FIELD_SEARCH_WITHIN_MS = "search_within_ms";
    public static final String FIELD_USE_CRON_SCHEDULING = "use_cron_scheduling";
    public static final String FIELD_CRON_EXPRESSION = "cron_expression";
    public static final String FIELD_CRON_TIMEZONE = "cron_timezone";
    public static final String FIELD_FILTERS = "filters";
    public static final String FIELD_NOTIFICATIONS = "notifications";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";

    /**
     * Required, with no default in Builder.create, so a stored document without it fails to
     * deserialize when build runs.
     */
    @JsonProperty(FIELD_PARSED_RULE)
    public abstract SigmaRule parsedRule();

    @JsonProperty(FIELD_RULE_SOURCE)
    public abstract String ruleSource();

    @Nullable
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    public abstract String remediationSteps();

    @JsonProperty(FIELD_STREAMS)
    public abstract Set<String> streams();

    @JsonProperty(FIELD_STREAM_CATEGORIES)
    public abstract Set<String> streamCategories();

    /**
     * A primitive with no default, like searchWithinMs, so every stored document must hold it or
     * build throws.
     */
    @JsonProperty(FIELD_EXECUTE_EVERY_MS)
    public abstract long executeEveryMs();

    @JsonProperty(FIELD_SEARCH_WITHIN_MS)
    public abstract long searchWithinMs();

    @JsonProperty(FIELD_USE_CRON_SCHEDULING)
    public abstract boolean useCronScheduling();

    @Nullable
    @JsonProperty(FIELD_CRON_EXPRESSION)
    public abstract String cronExpression();

    @Nullable
    @JsonProperty(FIELD_CRON_TIMEZONE)
    public abstract String cronTimezone();

    @JsonProperty(FIELD_FILTERS)
    public abstract List<UsedSearchFilter> filters();

    /**
     * A list, unlike the sets in SigmaRuleSummary and the request classes, so order and duplicates
     * are kept as given.
     */
    @JsonProperty(FIELD_NOTIFICATIONS)
    public abstract List<String> notifications();

    /**
     * Builder.create defaults this to false, so a document without this field reads as a disabled
     * rule.
     */
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    /**
     * DBSigmaRuleService.setEventDefinitionId updates only this field in place, without replacing
     * the whole document.
     */
    @Nullable
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    /**
     * No default, so it stays null unless set when building or present in the stored document.
     */
    @Nullable
    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @Nullable
    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    /**
     * Derived from the parsed rule and kept out of JSON, so it is never stored on its own. Title
     * searches in DBSigmaRuleService go through parsed_rule.title instead.
     */
    @JsonIgnore
    public String title() {
        return parsedRule().title();
    }

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * DBSigmaRuleService.save uses this to return the inserted rule with its new id.
     */
    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SigmaRuleDto.Builder()
                    .scope(DefaultEntityScope.NAME)
                    .streams(Set.of())
                    .streamCategories(Set.of())
                    .useCronScheduling(false)
                    .filters(List.of())
                    .notifications(List.of())
                    .enabled(false);
        }

        /**
         * MongoJack maps this to the document's _id, stored as an ObjectId and handled here as its
         * string form. It has no default, so a new rule has no id until save inserts it.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        /**
         * FIELD_SCOPE comes from ScopedEntity; create presets it to DefaultEntityScope.NAME.
         */
        @JsonProperty(FIELD_SCOPE)
        public abstract Builder scope(String scope);

        @JsonProperty(FIELD_PARSED_RULE)
        public abstract Builder parsedRule(SigmaRule parsedRule);

        @JsonProperty(FIELD_RULE_SOURCE)
        public abstract Builder ruleSource(String ruleSource);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty(FIELD_STREAMS)
        public abstract Builder streams(Set<String> streams);

        @JsonProperty(FIELD_STREAM_CATEGORIES)
        public abstract Builder streamCategories(Set<String> streamCategories);

        @JsonProperty(FIELD_EXECUTE_EVERY_MS)
        public abstract Builder executeEveryMs(long executeEveryMs);

        @JsonProperty(FIELD_SEARCH_WITHIN_MS)
        public abstract Builder searchWithinMs(long searchWithinMs);

        @JsonProperty(FIELD_USE_CRON_SCHEDULING)
        public abstract Builder useCronScheduling(boolean useCronScheduling);

        @JsonProperty(FIELD_CRON_EXPRESSION)
        public abstract Builder cronExpression(String cronExpression);

        @JsonProperty(FIELD_CRON_TIMEZONE)
        public abstract Builder cronTimezone(String cronTimezone);

        @JsonProperty(FIELD_FILTERS)
        public abstract Builder filters(List<UsedSearchFilter> filters);

        @JsonProperty(FIELD_NOTIFICATIONS)
        public abstract Builder notifications(List<String> notifications);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_UPDATED_AT)
        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract SigmaRuleDto build();
    }
}
