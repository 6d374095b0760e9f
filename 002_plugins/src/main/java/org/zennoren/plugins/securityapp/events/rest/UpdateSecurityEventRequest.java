package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The new status, owner and notes of a security event. A request from the builder has status
 * NEW, no owner and no notes.
 */
public record UpdateSecurityEventRequest(@Nullable @JsonProperty("status") SecurityEvent.Status status,
                                         @Nullable @JsonProperty("notes") String notes,
                                         @Nullable @JsonProperty("owner") String owner) implements SecurityEventRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public UpdateSecurityEventRequest build() {
            return new UpdateSecurityEventRequest(SecurityEvent.Status.NEW, null, null);
        }
    }
}
