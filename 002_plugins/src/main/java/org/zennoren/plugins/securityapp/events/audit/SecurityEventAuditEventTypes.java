/*
 * Declares the audit event types for security events, each formed from one shared prefix.
 * EVENT_CLOSE is what the close handler sends.
 */
package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types of security events.
 */
public class SecurityEventAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security_events:event:";

    public static final String EVENT_CREATE = PREFIX + "create";
    public static final String EVENT_UPDATE = PREFIX + "update";
    public static final String EVENT_CLOSE = PREFIX + "close";

    @Override
    public Set<String> auditEventTypes() {
        // Only the types in this set are registered as plugin audit types.
        return Set.of(EVENT_CREATE, EVENT_UPDATE, EVENT_CLOSE);
    }
}
