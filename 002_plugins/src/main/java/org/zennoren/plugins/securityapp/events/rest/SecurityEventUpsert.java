package org.zennoren.plugins.securityapp.events.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The stored security event and whether this call created it.
 */
public record SecurityEventUpsert(@JsonProperty("security_event") SecurityEvent securityEvent,
                                  @JsonProperty("upserted") boolean upserted) {
}
