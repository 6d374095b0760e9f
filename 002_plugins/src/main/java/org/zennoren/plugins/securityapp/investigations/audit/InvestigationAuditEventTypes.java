/*
 * Lists the five audit event types of the investigations endpoints; the priority entries match the
 * types on PriorityResource's @AuditEvent annotations.
 */
package org.zennoren.plugins.securityapp.investigations.audit;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types of the investigations' REST endpoints.
 */
public class InvestigationAuditEventTypes implements PluginAuditEventTypes {
    @Override
    public Set<String> auditEventTypes() {
        // Set.of throws on duplicates, so a repeated entry would fail when called.
        return Set.of(
                "investigations:investigation:enableAiReports",
                "investigations:investigation:disableAiReports",
                "investigations:priority:create",
                "investigations:priority:update",
                "investigations:priority:delete");
    }
}
