// Stand-in for the host's content pack (format version 1): its id, revision, constraints and entities.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;

import org.graylog2.contentpacks.model.constraints.Constraint;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ContentPackV1(@JsonProperty("id") ModelId id,
                            @JsonProperty("rev") int revision,
                            @JsonProperty("name") String name,
                            @JsonProperty("constraints") Set<Constraint> constraints,
                            @JsonProperty("entities") List<JsonNode> entities) {
    public ContentPackV1 {
        constraints = constraints == null ? Set.of() : constraints;
        entities = entities == null ? List.of() : entities;
    }
}
