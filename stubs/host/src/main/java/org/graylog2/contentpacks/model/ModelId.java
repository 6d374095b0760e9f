// Stand-in for the host's id of an entity in a content pack or in the database.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

public record ModelId(@JsonValue String id) {
    public ModelId {
        Objects.requireNonNull(id, "id");
    }

    @JsonCreator
    public static ModelId of(String id) {
        return new ModelId(id);
    }
}
