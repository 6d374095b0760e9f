/*
 * Carries one Sigma rule for listing, as an AutoValue class whose accessors Jackson writes under
 * snake_case names. fromDto copies the stored rule's settings into a builder. It reads
 * description, level and tags from the parsed rule rather than from top-level stored fields. The
 * caller then fills in notifications and query and calls build. Properties marked @Nullable may
 * stay unset; all others must be set before build, or it throws.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A rule as lists show it: the stored rule, the notifications of its event definition and the
 * search query its detection compiles to (absent when it can't be compiled).
 */
@AutoValue
public abstract class SigmaRuleSummary {
    /**
     * Null when built from a stored rule that has no id yet; DBSigmaRuleService.save assigns an id
     * on insert.
     */
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    /**
     * Comes from the parsed rule's title through SigmaRuleDto.title. AutoValue rejects null for
     * this property, so a parsed rule with a null title makes fromDto throw.
     */
    @JsonProperty("title")
    public abstract String title();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    @Nullable
    @JsonProperty("level")
    public abstract SigmaRule.Level level();

    @Nullable
    @JsonProperty("tags")
    public abstract List<String> tags();

    @Nullable
    @JsonProperty("remediation_steps")
    public abstract String remediationSteps();

    @JsonProperty("streams")
    public abstract Set<String> streams();

    @JsonProperty("stream_categories")
    public abstract Set<String> streamCategories();

    @JsonProperty("search_within_ms")
    public abstract long searchWithinMs();

    @JsonProperty("execute_every_ms")
    public abstract long executeEveryMs();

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

    @JsonProperty("enabled")
    public abstract boolean enabled();

    @Nullable
    @JsonProperty("event_definition_id")
    public abstract String eventDefinitionId();

    @Nullable
    @JsonProperty("updated_at")
    public abstract DateTime updatedAt();

    /**
     * A set here, though the stored rule keeps a list. fromDto starts it as an empty set and does
     * not copy the stored rule's own notification list.
     */
    @JsonProperty("notifications")
    public abstract Set<String> notifications();

    @Nullable
    @JsonProperty("query")
    public abstract String query();

    /**
     * A builder holding the stored rule's values; notifications and query are still to be set.
     */
    public static Builder fromDto(SigmaRuleDto dto) {
        // Reads the parsed rule three times, so the dto must carry one. Example: a dto with
        // streams {"s1"}, enabled true and no updatedAt gives a builder holding those values, a
        // null updatedAt and notifications {}. build can be called on it at once, and query is
        // then null.
        return new AutoValue_SigmaRuleSummary.Builder()
                .id(dto.id())
                .title(dto.title())
                .description(dto.parsedRule().description())
                .level(dto.parsedRule().level())
                .tags(dto.parsedRule().tags())
                .remediationSteps(dto.remediationSteps())
                .streams(dto.streams())
                .streamCategories(dto.streamCategories())
                .searchWithinMs(dto.searchWithinMs())
                .executeEveryMs(dto.executeEveryMs())
                .useCronScheduling(dto.useCronScheduling())
                .cronExpression(dto.cronExpression())
                .cronTimezone(dto.cronTimezone())
                .filters(dto.filters())
                .enabled(dto.enabled())
                .eventDefinitionId(dto.eventDefinitionId())
                .updatedAt(dto.updatedAt())
                .notifications(Set.of());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder title(String title);

        public abstract Builder description(String description);

        public abstract Builder level(SigmaRule.Level level);

        public abstract Builder tags(List<String> tags);

        public abstract Builder remediationSteps(String remediationSteps);

        public abstract Builder streams(Set<String> streams);

        public abstract Builder streamCategories(Set<String> streamCategories);

        public abstract Builder searchWithinMs(long searchWithinMs);

        public abstract Builder executeEveryMs(long executeEveryMs);

        public abstract Builder useCronScheduling(boolean useCronScheduling);

        public abstract Builder cronExpression(String cronExpression);

        public abstract Builder cronTimezone(String cronTimezone);

        public abstract Builder filters(List<UsedSearchFilter> filters);

        public abstract Builder enabled(boolean enabled);

        public abstract Builder eventDefinitionId(String eventDefinitionId);

        public abstract Builder updatedAt(DateTime updatedAt);

        public abstract Builder notifications(Set<String> notifications);

        public abstract Builder query(String query);

        /**
         * Returns the immutable summary, or throws if a required property is missing.
         */
        public abstract SigmaRuleSummary build();
    }
}
