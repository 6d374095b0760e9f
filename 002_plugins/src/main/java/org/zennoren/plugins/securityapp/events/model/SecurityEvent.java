/*
 * Immutable security state of one indexed event, generated by AutoValue and mapped by Jackson
 * through the Builder. The FIELD_ constants name the stored fields, and DBSecurityEventService
 * builds its queries from them, such as the time range on FIELD_EVENT_TIMESTAMP. Only eventId and
 * event are required; every other property may be null. create gives a fresh event the NEW status.
 * Changes are made by toBuilder, then the result is saved; DBSecurityEventService.save inserts
 * when id is null and otherwise replaces the stored document.
 */
package org.zennoren.plugins.securityapp.events.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.events.event.EventDto;

/**
 * The security state of an event: its status, owner and notes, and when it was opened, closed and
 * last updated. The stored copy keeps the indexed event it belongs to.
 */
@AutoValue
@JsonAutoDetect
@JsonDeserialize(builder = SecurityEvent.Builder.class)
public abstract class SecurityEvent {
    public static final String FIELD_EVENT_ID = "event_id";
    public static final String FIELD_EVENT = "event";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_OWNER = "owner";
    public static final String FIELD_NOTES = "notes";
    public static final String FIELD_OPENED_AT = "opened_at";
    public static final String FIELD_CLOSED_AT = "closed_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    /**
     * The stored path of the indexed event's time.
     */
    public static final String FIELD_EVENT_TIMESTAMP = FIELD_EVENT + "." + EventDto.FIELD_TIMESTAMP;

    /**
     * NEW is set by create. CLOSED and FALSE_POSITIVE are the closing statuses the close handler
     * audits. The metrics service counts a first response only while the status is still NEW or
     * null.
     */
    public enum Status {
        NEW, INVESTIGATING, CLOSED, FALSE_POSITIVE
    }

    /**
     * This stays null until the first insert; DBSecurityEventService.save uses that to decide
     * between insert and replace.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    /**
     * The collection has a unique index on this field, so at most one stored state exists per
     * event.
     */
    @JsonProperty(FIELD_EVENT_ID)
    public abstract String eventId();

    @JsonProperty(FIELD_EVENT)
    public abstract EventDto event();

    @Nullable
    @JsonProperty(FIELD_STATUS)
    public abstract Status status();

    @Nullable
    @JsonProperty(FIELD_OWNER)
    public abstract String owner();

    @Nullable
    @JsonProperty(FIELD_NOTES)
    public abstract String notes();

    @Nullable
    @JsonProperty(FIELD_OPENED_AT)
    public abstract DateTime openedAt();

    @Nullable
    @JsonProperty(FIELD_CLOSED_AT)
    public abstract DateTime closedAt();

    @Nullable
    @JsonProperty(FIELD_UPDATED_AT)
    public abstract DateTime updatedAt();

    /**
     * An indexed event that has no stored copy yet: status NEW, no owner, no notes.
     */
    public static SecurityEvent create(EventDto event) {
        // Copies the indexed event's id into eventId and leaves owner, notes and all times unset;
        // the caller sets openedAt if it is needed.
        return builder().eventId(event.id()).event(event).status(Status.NEW).build();
    }

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SecurityEvent.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_EVENT_ID)
        public abstract Builder eventId(String eventId);

        @JsonProperty(FIELD_EVENT)
        public abstract Builder event(EventDto event);

        @JsonProperty(FIELD_STATUS)
        public abstract Builder status(@Nullable Status status);

        @JsonProperty(FIELD_OWNER)
        public abstract Builder owner(@Nullable String owner);

        @JsonProperty(FIELD_NOTES)
        public abstract Builder notes(@Nullable String notes);

        @JsonProperty(FIELD_OPENED_AT)
        public abstract Builder openedAt(@Nullable DateTime openedAt);

        @JsonProperty(FIELD_CLOSED_AT)
        public abstract Builder closedAt(@Nullable DateTime closedAt);

        @JsonProperty(FIELD_UPDATED_AT)
        public abstract Builder updatedAt(@Nullable DateTime updatedAt);

        /**
         * Throws IllegalStateException when eventId or event is missing, because only those two
         * properties are non-nullable.
         */
        public abstract SecurityEvent build();
    }
}
