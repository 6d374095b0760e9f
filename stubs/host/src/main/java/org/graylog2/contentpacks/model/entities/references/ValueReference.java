// Stand-in for the host's value in a content pack entity: a plain value, or a reference to an install parameter.
package org.graylog2.contentpacks.model.entities.references;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import javax.annotation.Nullable;

public record ValueReference(@JsonProperty("value") @Nullable Object value,
                             @JsonProperty("parameter") @Nullable String parameter) {
    public static ValueReference of(String value) {
        return new ValueReference(value, null);
    }

    public String asString() {
        return asString(Map.of());
    }

    public String asString(Map<String, ValueReference> parameters) {
        final Object resolved = resolve(parameters);
        return resolved == null ? null : resolved.toString();
    }

    public boolean asBoolean(Map<String, ValueReference> parameters) {
        return Boolean.parseBoolean(asString(parameters));
    }

    public long asLong(Map<String, ValueReference> parameters) {
        return Long.parseLong(asString(parameters));
    }

    private Object resolve(Map<String, ValueReference> parameters) {
        if (parameter == null) {
            return value;
        }
        final ValueReference bound = parameters.get(parameter);
        if (bound == null) {
            throw new IllegalArgumentException("Missing content pack parameter " + parameter);
        }
        return bound.resolve(parameters);
    }
}
