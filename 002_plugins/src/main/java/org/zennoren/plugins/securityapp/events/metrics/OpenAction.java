package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;

/**
 * A security event opened; the time is given by the caller (the indexed event's time).
 */
public record OpenAction(SecurityEvent event, DateTime timestamp) implements MetricAction {
    @Override
    public String name() {
        return "open";
    }
}
