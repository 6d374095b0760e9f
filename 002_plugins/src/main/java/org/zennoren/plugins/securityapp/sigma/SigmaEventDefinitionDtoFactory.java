/*
 * Turns Sigma rules into event definitions by copying each rule's title, description, remediation,
 * stream, schedule and filter settings into a SigmaEventProcessorConfig, deriving priority from
 * the rule level and attaching notifications by ID. Two create overloads build fresh definitions
 * and differ only in the form their notifications take. Fresh definitions get alert off, an empty
 * key spec and zero grace period and backlog. createFromExisting starts from a stored definition,
 * so fields it does not set, such as alert, key spec and notification settings, carry over. It
 * also merges the old and incoming notifications.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.notifications.EventNotificationSettings;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;

public class SigmaEventDefinitionDtoFactory {
    public static final String DEFAULT_DESCRIPTION = "Event definition for a Sigma rule.";
    /**
     * Used for a null level, for MEDIUM, and for any level not matched in resolvePriority.
     */
    public static final int DEFAULT_PRIORITY = 2;
    public static final String SIGMA_TITLE_PREFIX = "Sigma: ";

    /**
     * Each notification ID becomes a bare handler config; their order follows the set's iteration
     * order.
     */
    public static EventDefinitionDto create(SigmaRuleDto ruleDto, Set<String> notifications) {

        return EventDefinitionDto.builder()
                .id(ruleDto.eventDefinitionId())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .filters(ruleDto.filters())
                        .build())
                .alert(false)
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .keySpec(ImmutableList.of())
                .notificationSettings(EventNotificationSettings.builder()
                        .gracePeriodMs(0)
                        .backlogSize(0)
                        .build())
                .notifications(ImmutableList.copyOf(notifications.stream()
                        .map(n -> EventNotificationHandler.Config.builder()
                                .notificationId(n)
                                .build()).toList()))
                .build();
    }

    /**
     * Notification configs are copied as given, including any duplicates.
     */
    public static EventDefinitionDto create(SigmaRuleDto savedRule, List<EventNotificationHandler.Config> notificationList) {
        return EventDefinitionDto.builder()
                .id(savedRule.eventDefinitionId())
                .title(SIGMA_TITLE_PREFIX + savedRule.parsedRule().title())
                .description(resolveDescription(savedRule))
                .remediationSteps(savedRule.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(savedRule.id())
                        .streams(savedRule.streams())
                        .streamCategories(savedRule.streamCategories())
                        .executeEveryMs(savedRule.executeEveryMs())
                        .searchWithinMs(savedRule.searchWithinMs())
                        .useCronScheduling(savedRule.useCronScheduling())
                        .cronExpression(savedRule.cronExpression())
                        .cronTimezone(savedRule.cronTimezone())
                        .filters(savedRule.filters())
                        .build())
                .alert(false)
                .priority(resolvePriority(savedRule.parsedRule().level()))
                .keySpec(ImmutableList.of())
                .notificationSettings(EventNotificationSettings.builder()
                        .gracePeriodMs(0)
                        .backlogSize(0)
                        .build())
                .notifications(ImmutableList.copyOf(notificationList))
                .build();
    }

    /**
     * Keeps existing notifications that are retained or requested, then appends requested IDs not
     * already present. Example: existing [a, b] and incoming {b, c} give [b, c] when not retaining
     * and [a, b, c] when retaining. An empty incoming set with retain false clears all
     * notifications.
     */
    public static EventDefinitionDto createFromExisting(SigmaRuleDto ruleDto, EventDefinitionDto eventDefinitionDto, Set<String> notifications, boolean retainExistingNotifications) {
        // Attach any notifications to saved rule if received or retained
        var notificationList = eventDefinitionDto.notifications().stream()
                .filter(n -> retainExistingNotifications || notifications.contains(n.notificationId()))
                .collect(Collectors.toCollection(ArrayList::new));
        // An incoming ID is added only if no kept notification already has that ID, which avoids
        // duplicates after the merge.
        var remoteNotificationList = notifications.stream()
                .filter(rn -> notificationList.stream().filter(en -> en.notificationId().equals(rn)).findFirst().isEmpty())
                .map(n -> EventNotificationHandler.Config.builder()
                        .notificationId(n)
                        .build()).toList();

        notificationList.addAll(remoteNotificationList);

        // toBuilder keeps the stored definition's other fields; only those set below are replaced
        // from the rule.
        return eventDefinitionDto.toBuilder()
                .id(ruleDto.eventDefinitionId())
                .title(SIGMA_TITLE_PREFIX + ruleDto.parsedRule().title())
                .description(resolveDescription(ruleDto))
                .remediationSteps(ruleDto.remediationSteps())
                .config(SigmaEventProcessorConfig.builder()
                        .sigmaRuleId(ruleDto.id())
                        .streams(ruleDto.streams())
                        .streamCategories(ruleDto.streamCategories())
                        .executeEveryMs(ruleDto.executeEveryMs())
                        .searchWithinMs(ruleDto.searchWithinMs())
                        .filters(ruleDto.filters())
                        .useCronScheduling(ruleDto.useCronScheduling())
                        .cronExpression(ruleDto.cronExpression())
                        .cronTimezone(ruleDto.cronTimezone())
                        .build())
                .priority(resolvePriority(ruleDto.parsedRule().level()))
                .notifications(ImmutableList.copyOf(notificationList))
                .build();
    }

    /**
     * INFORMATIONAL and LOW map to 1, MEDIUM to 2, HIGH and CRITICAL to 3; null and anything else
     * get DEFAULT_PRIORITY.
     */
    static int resolvePriority(SigmaRule.Level level) {
        if (level == null) {
            return DEFAULT_PRIORITY;
        }
        if (level == SigmaRule.Level.INFORMATIONAL || level == SigmaRule.Level.LOW) {
            return 1;
        }
        if (level == SigmaRule.Level.MEDIUM) {
            return DEFAULT_PRIORITY;
        }
        if (level == SigmaRule.Level.HIGH || level == SigmaRule.Level.CRITICAL) {
            return 3;
        }

        return DEFAULT_PRIORITY;
    }

    private static String resolveDescription(SigmaRuleDto ruleDto) {
        // A rule with no description gets DEFAULT_DESCRIPTION, so the description is never null.
        return MoreObjects.firstNonNull(ruleDto.parsedRule().description(), DEFAULT_DESCRIPTION);
    }
}
