// Stand-in for the host's event raised by an event definition: its time, fields, scores, associated assets and streams.
package org.zennoren.events.event;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Event {
    private final String id;
    private final String eventDefinitionType;
    private final String eventDefinitionId;
    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, Double> scores = new HashMap<>();
    private final Set<String> associatedAssets = new LinkedHashSet<>();
    private final Set<String> streams = new LinkedHashSet<>();
    private final DateTime eventTimestamp = DateTime.now(DateTimeZone.UTC);

    public Event(String id, String eventDefinitionType, String eventDefinitionId, Map<String, String> fields) {
        this.id = id;
        this.eventDefinitionType = eventDefinitionType;
        this.eventDefinitionId = eventDefinitionId;
        this.fields.putAll(fields);
    }

    public String getId() {
        return id;
    }

    public void setScore(String name, double score) {
        scores.put(name, score);
    }

    public Map<String, Double> getScores() {
        return Map.copyOf(scores);
    }

    public void addAssociatedAssets(Set<String> assets) {
        associatedAssets.addAll(assets);
    }

    public Set<String> getAssociatedAssets() {
        return Set.copyOf(associatedAssets);
    }

    public EventDto toDto() {
        return new EventDto(id, eventDefinitionType, eventDefinitionId, Map.copyOf(fields), Map.copyOf(scores),
                Set.copyOf(associatedAssets), eventTimestamp);
    }

    public void addStream(String streamId) {
        streams.add(streamId);
    }

    /** The stored document of the event; the stand-in's events come from no source streams. */
    public Map<String, Object> toElasticSearchObject(ObjectMapper objectMapper, Meter invalidTimestampMeter) {
        // Both arguments go unused in this stub, and the timestamp is written as the DateTime's
        // string form. The host's Event builds this map by converting its DTO with the object
        // mapper.
        final Map<String, Object> source = new HashMap<>();
        source.put("id", id);
        source.put("event_definition_type", eventDefinitionType);
        source.put("event_definition_id", eventDefinitionId);
        source.put("fields", Map.copyOf(fields));
        source.put("scores", Map.copyOf(scores));
        source.put("associated_assets", new ArrayList<>(associatedAssets));
        source.put("streams", new ArrayList<>(streams));
        source.put("source_streams", List.of());
        source.put(EventDto.FIELD_TIMESTAMP, eventTimestamp.toString());
        return source;
    }
}
