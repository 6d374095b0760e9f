/*
 * Metric action for closing a security event, named "close" and timed by the event's closedAt.
 */
package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A security event closed, at its closing time.
 */
public record CloseAction(SecurityEvent event) implements MetricAction {
    @Override
    public String name() {
        return "close";
    }

    @Override
    public DateTime timestamp() {
        // This is null when the event has no closedAt, and the metrics document then leaves out
        // its timestamp.
        return event.closedAt();
    }
}
