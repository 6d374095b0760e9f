package org.zennoren.plugins.securityapp.events;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventSender;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.views.search.permissions.SearchUser;

/**
 * Runs when a security event is closed (CLOSED or FALSE_POSITIVE): the closing is written to the
 * audit log in the name of the user who closed it.
 */
public class SecurityEventCloseHandler {
    private final AuditEventSender auditEventSender;

    @Inject
    public SecurityEventCloseHandler(AuditEventSender auditEventSender) {
        this.auditEventSender = auditEventSender;
    }

    public void handleClose(SecurityEvent event, SearchUser searchUser) {
        final Map<String, Object> context = new HashMap<>();
        context.put("event_id", event.eventId());
        context.put("status", event.status().name());
        context.put("closed_at", event.closedAt() == null ? null : event.closedAt().toString());
        auditEventSender.success(AuditActor.user(searchUser.username()), SecurityEventAuditEventTypes.EVENT_CLOSE, context);
    }
}
