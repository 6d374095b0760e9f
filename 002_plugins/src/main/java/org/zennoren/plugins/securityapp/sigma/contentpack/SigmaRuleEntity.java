package org.zennoren.plugins.securityapp.sigma.contentpack;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.graylog2.contentpacks.model.entities.references.ValueReference;

/**
 * A Sigma rule as a content pack holds it; its values may refer to install parameters.
 */
public record SigmaRuleEntity(@JsonProperty("scope") @Nullable ValueReference scope,
                              @JsonProperty("rule_source") ValueReference ruleSource,
                              @JsonProperty("remediation_steps") @Nullable ValueReference remediationSteps,
                              @JsonProperty("stream_categories") Set<ValueReference> streamCategories,
                              @JsonProperty("search_within_ms") ValueReference searchWithinMs,
                              @JsonProperty("execute_every_ms") ValueReference executeEveryMs,
                              @JsonProperty("use_cron_scheduling") ValueReference useCronScheduling,
                              @JsonProperty("cron_expression") Optional<ValueReference> cronExpression,
                              @JsonProperty("cron_timezone") Optional<ValueReference> cronTimezone) {
}
