// Stand-in for the host's scheduler job that runs an event definition's processor; only its job config is kept here.
package org.zennoren.events.processor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.scheduler.JobDefinitionConfig;

public final class EventProcessorExecutionJob {
    public static final String TYPE_NAME = "event-processor-execution-v1";

    private EventProcessorExecutionJob() {
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record Config(@JsonProperty(TYPE_FIELD) String type,
                         @JsonProperty("event_definition_id") String eventDefinitionId) implements JobDefinitionConfig {
        public static Config of(String eventDefinitionId) {
            return new Config(TYPE_NAME, eventDefinitionId);
        }
    }
}
