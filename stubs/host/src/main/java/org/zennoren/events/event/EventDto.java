// Stand-in for the host's stored form of an event.
package org.zennoren.events.event;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public record EventDto(@JsonProperty("id") String id,
                       @JsonProperty("event_definition_type") String eventDefinitionType,
                       @JsonProperty("event_definition_id") String eventDefinitionId,
                       @JsonProperty("fields") Map<String, String> fields,
                       @JsonProperty("scores") Map<String, Double> scores,
                       @JsonProperty("associated_assets") Set<String> associatedAssets,
                       @JsonProperty(EventDto.FIELD_TIMESTAMP) DateTime eventTimestamp) {
    public static final String FIELD_TIMESTAMP = "timestamp";
}
