package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The new status, owner and notes of a security event. A request built without values sets status
 * NEW, no owner and no notes.
 */
public record UpdateSecurityEventRequest(@Nullable @JsonProperty("status") SecurityEvent.Status status,
                                         @Nullable @JsonProperty("notes") String notes,
                                         @Nullable @JsonProperty("owner") String owner) implements SecurityEventRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private SecurityEvent.Status status = SecurityEvent.Status.NEW;
        private String notes;
        private String owner;

        public Builder status(SecurityEvent.Status status) {
            this.status = status;
            return this;
        }

        public Builder notes(String notes) {
            this.notes = notes;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public UpdateSecurityEventRequest build() {
            return new UpdateSecurityEventRequest(status, notes, owner);
        }
    }
}
