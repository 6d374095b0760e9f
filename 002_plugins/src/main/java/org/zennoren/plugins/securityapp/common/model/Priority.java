/*
 * Immutable priority level generated by AutoValue. Jackson reads it through the Builder, whose
 * create method is the JSON creator, and writes it through the annotated getters. The id is a
 * Mongo ObjectId kept as a string; it stays null until DBPriorityService.save inserts the level
 * and rebuilds it with toBuilder.
 */
package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A priority level: its number (the highest priority has the largest number) and its display text. Assets and investigations
 * store the number, not the id.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = Priority.Builder.class)
public abstract class Priority {
    /**
     * Shared with DBPriorityService queries, so stored field names and query fields cannot drift
     * apart.
     */
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_TEXT = "text";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty(FIELD_PRIORITY)
    public abstract int priority();

    @JsonProperty(FIELD_TEXT)
    public abstract String text();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_Priority.Builder();
        }

        /**
         * Carries the same id annotations as the getter so that the stored _id maps back on read.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(int priority);

        @JsonProperty(FIELD_TEXT)
        public abstract Builder text(String text);

        /**
         * Throws when priority or text was never set, because neither is nullable.
         */
        public abstract Priority build();
    }
}
