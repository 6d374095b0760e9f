/*
 * Holds a rule's YAML source together with its stream, schedule, filter and notification settings.
 * It is built through builder(), which presets empty sets, an empty filter list and cron
 * scheduling off. The id and the cron and remediation values may stay null.
 */
package org.zennoren.plugins.securityapp.sigma.rest;

import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

/**
 * A rule as a request creates or updates it, and as the answer shows it: its YAML source and its settings.
 */
@AutoValue
public abstract class RuleRequestResponse {
    /**
     * Nullable, so a request that creates a rule can leave it out, while an answer about an
     * existing rule can carry it.
     */
    @Nullable
    public abstract String id();

    @Nullable
    public abstract String remediationSteps();

    public abstract ImmutableSet<String> streams();

    public abstract ImmutableSet<String> streamCategories();

    /**
     * A set here, while the stored rule keeps notifications as a list.
     */
    public abstract ImmutableSet<String> notifications();

    /**
     * Both millisecond periods are primitives with no default in builder(), so build throws unless
     * each is set.
     */
    public abstract long searchWithinMs();

    public abstract long executeEveryMs();

    public abstract boolean useCronScheduling();

    @Nullable
    public abstract String cronExpression();

    @Nullable
    public abstract String cronTimezone();

    public abstract List<UsedSearchFilter> filters();

    /**
     * Required, with no default: build throws if it is missing, and null is rejected.
     */
    public abstract String ruleSource();

    public static Builder builder() {
        return new AutoValue_RuleRequestResponse.Builder()
                .streams(Set.of())
                .streamCategories(Set.of())
                .notifications(Set.of())
                .useCronScheduling(false)
                .filters(List.of());
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder id(String id);

        public abstract Builder remediationSteps(String remediationSteps);

        public abstract Builder streams(Set<String> streams);

        public abstract Builder streamCategories(Set<String> streamCategories);

        public abstract Builder notifications(Set<String> notifications);

        public abstract Builder searchWithinMs(long searchWithinMs);

        public abstract Builder executeEveryMs(long executeEveryMs);

        public abstract Builder useCronScheduling(boolean useCronScheduling);

        public abstract Builder cronExpression(String cronExpression);

        public abstract Builder cronTimezone(String cronTimezone);

        public abstract Builder filters(List<UsedSearchFilter> filters);

        public abstract Builder ruleSource(String ruleSource);

        public abstract RuleRequestResponse build();
    }
}
