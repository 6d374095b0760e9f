// Stand-in for the host's content pack (format version 1): its id and constraints (the rest of the file is not read).
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.graylog2.contentpacks.model.constraints.Constraint;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ContentPackV1(@JsonProperty("id") ModelId id,
                            @JsonProperty("constraints") Set<Constraint> constraints) {
    public ContentPackV1 {
        constraints = constraints == null ? Set.of() : constraints;
    }
}
