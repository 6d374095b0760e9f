package org.zennoren.plugins.securityapp.events.metrics;

import org.joda.time.DateTime;

/**
 * A step in a security event's life that is recorded as a metric: its name and when it happened.
 */
public interface MetricAction {
    String name();

    DateTime timestamp();
}
