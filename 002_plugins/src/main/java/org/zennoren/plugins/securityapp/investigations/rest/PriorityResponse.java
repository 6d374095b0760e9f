/*
 * Read-only REST view of a priority level: its id, number and text, plus whether it is the
 * default. The shared fields use the same JSON names as Priority.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.securityapp.common.model.Priority;

/**
 * A priority level as listed over REST, marked when it is the default of new investigations.
 */
@AutoValue
@JsonAutoDetect
public abstract class PriorityResponse {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(Priority.FIELD_PRIORITY)
    public abstract int priority();

    @JsonProperty(Priority.FIELD_TEXT)
    public abstract String text();

    @JsonProperty("is_default")
    public abstract boolean isDefault();

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Copies id, number and text but not isDefault, which the caller must set before build(),
         * since AutoValue throws on an unset property, e.g.
         * fromPriority(p).isDefault(true).build().
         */
        public static Builder fromPriority(Priority priority) {
            return new AutoValue_PriorityResponse.Builder()
                    .id(priority.id())
                    .priority(priority.priority())
                    .text(priority.text());
        }

        public abstract Builder id(String id);

        public abstract Builder priority(int priority);

        public abstract Builder text(String text);

        public abstract Builder isDefault(boolean isDefault);

        public abstract PriorityResponse build();
    }
}
