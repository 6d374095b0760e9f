// Stand-in for the host's event definition handler: stores definitions and schedules each as one event processor job.
package org.zennoren.events.processor;

import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Optional;

import org.graylog2.plugin.database.users.User;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.JobDefinitionDto;

/**
 * A scheduled definition has a job definition of type {@value EventProcessorExecutionJob#TYPE_NAME}. The host's
 * event processors don't run here, so no trigger runs that job.
 */
public class EventDefinitionHandler {
    private static final String FIELD_EVENT_DEFINITION_ID = "config.event_definition_id";

    private final DBEventDefinitionService eventDefinitionService;
    private final DBJobDefinitionService jobDefinitionService;

    @Inject
    public EventDefinitionHandler(DBEventDefinitionService eventDefinitionService, DBJobDefinitionService jobDefinitionService) {
        this.eventDefinitionService = eventDefinitionService;
        this.jobDefinitionService = jobDefinitionService;
    }

    public EventDefinitionDto create(EventDefinitionDto definition, Optional<User> user) {
        final EventDefinitionDto saved = createWithoutSchedule(definition, user);
        schedule(saved.id());
        return saved;
    }

    public EventDefinitionDto createWithoutSchedule(EventDefinitionDto definition, Optional<User> user) {
        // The user is ignored in this stub, while the host's handler records them as the new
        // definition's owner. The id is always cleared, so each call stores a new definition.
        return eventDefinitionService.save(definition.toBuilder().id(null).build());
    }

    /** Stores the definition, then schedules or unschedules it. */
    public EventDefinitionDto update(EventDefinitionDto definition, boolean schedule) {
        final EventDefinitionDto saved = eventDefinitionService.save(definition);
        if (schedule) {
            schedule(saved.id());
        } else {
            unschedule(saved.id());
        }
        return saved;
    }

    public void schedule(String id) {
        final EventDefinitionDto definition = eventDefinitionService.get(id)
                .orElseThrow(() -> new IllegalArgumentException("Event definition <" + id + "> doesn't exist"));
        if (jobDefinitionService.getByQuery(Filters.eq(FIELD_EVENT_DEFINITION_ID, id)).isEmpty()) {
            jobDefinitionService.save(JobDefinitionDto.builder()
                    .title(definition.title())
                    .description(definition.description())
                    .config(EventProcessorExecutionJob.Config.of(id))
                    .build());
        }
    }

    public void unschedule(String id) {
        jobDefinitionService.getByQuery(Filters.eq(FIELD_EVENT_DEFINITION_ID, id))
                .forEach(job -> jobDefinitionService.delete(job.id()));
    }

    public void delete(String id) {
        unschedule(id);
        eventDefinitionService.delete(id);
    }
}
