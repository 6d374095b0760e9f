/*
 * Immutable investigation value, built through an AutoValue builder that Jackson also uses to read
 * JSON, so missing priority and events fields fall back to the builder's defaults.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * An investigation: its name, its priority number (0 when it has none) and the ids of the events
 * added to it as evidence.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Investigation.Builder.class)
public abstract class Investigation {
    /**
     * Field names shared by the JSON properties and the database queries; renaming one changes
     * both the stored field and the filters built from it.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_EVENTS = "events";

    /**
     * Held as an ObjectId in the database and as a string here; nullable because a new
     * investigation has none yet.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @JsonProperty(FIELD_PRIORITY)
    public abstract int priority();

    @JsonProperty(FIELD_EVENTS)
    public abstract List<String> events();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Defaults: priority 0, meaning none, and an empty immutable events list; name has
            // none, so build() throws when it was never set.
            return new AutoValue_Investigation.Builder().priority(0).events(List.of());
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(int priority);

        @JsonProperty(FIELD_EVENTS)
        public abstract Builder events(List<String> events);

        public abstract Investigation build();
    }
}
