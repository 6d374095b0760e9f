// Stand-in for the host's audit log: audited events are logged and kept in memory.
package org.graylog2.audit;

import jakarta.inject.Singleton;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A concrete class in this stub, whereas Graylog's AuditEventSender is an interface whose default
 * implementation drops every event.
 */
@Singleton
public class AuditEventSender {
    private static final Logger LOG = LoggerFactory.getLogger(AuditEventSender.class);

    public record Event(AuditActor actor, String type, Map<String, Object> context, boolean success) {
    }

    private final List<Event> events = new CopyOnWriteArrayList<>();

    public void success(AuditActor actor, String type, Map<String, Object> context) {
        LOG.info("Audit success <{}> by {}: {}", type, actor.urn(), context);
        events.add(new Event(actor, type, context, true));
    }

    public void failure(AuditActor actor, String type, Map<String, Object> context) {
        LOG.info("Audit failure <{}> by {}: {}", type, actor.urn(), context);
        events.add(new Event(actor, type, context, false));
    }

    public List<Event> events() {
        return List.copyOf(events);
    }
}
