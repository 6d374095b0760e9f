package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * Opens a security event for an indexed event.
 */
public record CreateSecurityEventRequest(@JsonProperty("event_id") String eventId,
                                         @JsonProperty("status") SecurityEvent.Status status,
                                         @Nullable @JsonProperty("notes") String notes,
                                         @Nullable @JsonProperty("owner") String owner) implements SecurityEventRequest {
}
