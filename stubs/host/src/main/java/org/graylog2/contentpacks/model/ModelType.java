// Stand-in for the host's kind of a content-pack entity: a name and a version.
package org.graylog2.contentpacks.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ModelType(@JsonProperty("name") String name, @JsonProperty("version") String version) {
    public static ModelType of(String name, String version) {
        return new ModelType(name, version);
    }
}
