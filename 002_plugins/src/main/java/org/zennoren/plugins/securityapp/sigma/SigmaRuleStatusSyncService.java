/*
 * Reconciles each Sigma rule's stored enabled flag with the event-processor jobs in the scheduler.
 * It first reads the event definition ID of every execution job into a set. Disabled rules whose
 * definition has a job are then saved as enabled. Enabled rules whose definition has no job get
 * their definition scheduled. The job set is read once before both passes, so changes made by one
 * pass are not seen by the other.
 */
package org.zennoren.plugins.securityapp.sigma;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigmaRuleStatusSyncService {
    public static final Logger LOG = LoggerFactory.getLogger(SigmaRuleStatusSyncService.class);
    private final DBSigmaRuleService dbSigmaRuleService;
    private final DBJobDefinitionService dbJobDefinitionService;
    private final EventDefinitionHandler eventDefinitionHandler;

    @Inject
    public SigmaRuleStatusSyncService(DBSigmaRuleService dbSigmaRuleService,
                                      DBJobDefinitionService dbJobDefinitionService,
                                      EventDefinitionHandler eventDefinitionHandler) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.dbJobDefinitionService = dbJobDefinitionService;
        this.eventDefinitionHandler = eventDefinitionHandler;
    }

    public void syncSigmaRuleEventStatus() {
        Set<String> enabledEventDefinitionIds;
        // The cast requires every job of this type to carry an EventProcessorExecutionJob.Config.
        try (Stream<JobDefinitionDto> stream = dbJobDefinitionService.streamByConfigField("type", "event-processor-execution-v1")) {
            enabledEventDefinitionIds = stream
                    .map(definitionDto -> ((EventProcessorExecutionJob.Config) definitionDto.config()).eventDefinitionId())
                    .collect(Collectors.toSet());
        }

        // The first stream holds disabled rules and the second enabled ones; both are closed when
        // the block ends.
        try (Stream<SigmaRuleDto> outOfSyncSigmaRules = dbSigmaRuleService.stream(Filters.eq("enabled", false));
             Stream<SigmaRuleDto> outOfSyncEventDefinitions = dbSigmaRuleService.stream(Filters.eq("enabled", true))) {
            outOfSyncSigmaRules.filter(rule -> enabledEventDefinitionIds.contains(rule.eventDefinitionId()))
                    .map(rule -> rule.toBuilder().enabled(true).build())
                    .forEach(rule -> {
                        LOG.info("Enabling out of sync Sigma rule [{}]", rule.title());
                        // Saves a rebuilt copy with enabled set to true; the rule object from the
                        // stream itself is left unchanged.
                        dbSigmaRuleService.save(rule);
                    });

            outOfSyncEventDefinitions
                    .filter(rule -> !enabledEventDefinitionIds.contains(rule.eventDefinitionId()))
                    .forEach(rule -> {
                        LOG.info("Scheduling event processor job for out of sync Sigma rule [{}]", rule.title());
                        // Only the definition is scheduled; the rule record is not saved in this
                        // pass.
                        eventDefinitionHandler.schedule(rule.eventDefinitionId());
                    });
        }
    }
}
