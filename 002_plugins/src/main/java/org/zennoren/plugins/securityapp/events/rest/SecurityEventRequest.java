package org.zennoren.plugins.securityapp.events.rest;

import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * The security state a request sets on an event.
 */
public interface SecurityEventRequest {
    SecurityEvent.Status status();

    String notes();

    String owner();
}
