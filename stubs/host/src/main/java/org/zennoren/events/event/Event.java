// Stand-in for the host's event raised by an event definition: its fields, scores and associated assets.
package org.zennoren.events.event;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Event {
    private final String id;
    private final String eventDefinitionType;
    private final String eventDefinitionId;
    private final Map<String, String> fields = new HashMap<>();
    private final Map<String, Double> scores = new HashMap<>();
    private final Set<String> associatedAssets = new LinkedHashSet<>();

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
                Set.copyOf(associatedAssets));
    }
}
