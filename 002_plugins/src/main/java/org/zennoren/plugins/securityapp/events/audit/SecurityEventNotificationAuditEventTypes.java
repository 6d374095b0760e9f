/*
 * Registers no audit event types, because it returns an empty set.
 */
package org.zennoren.plugins.securityapp.events.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class SecurityEventNotificationAuditEventTypes implements PluginAuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        return Set.of();
    }
}
