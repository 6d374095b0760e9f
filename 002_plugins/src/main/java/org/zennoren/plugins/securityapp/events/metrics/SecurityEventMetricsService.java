/*
 * Writes metrics documents for security events into the data stream injected under
 * EVENTS_METRICS_DATASTREAM_NAME, through SecurityAppMetricsIndexer. recordMetric indexes one
 * document per action it is given. recordTimeFirstResponse indexes a single "first_response"
 * document. Both build their documents with document(), which copies the event id, status and
 * owner.
 */
package org.zennoren.plugins.securityapp.events.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.SecurityAppConfiguration;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;

/**
 * Writes one metrics document per security event action into the events metrics data stream.
 */
public class SecurityEventMetricsService {
    public static final String ACTION_FIRST_RESPONSE = "first_response";

    private final SecurityAppMetricsIndexer indexer;
    private final String dataStream;

    @Inject
    public SecurityEventMetricsService(SecurityAppMetricsIndexer indexer,
                                       @Named(SecurityAppConfiguration.EVENTS_METRICS_DATASTREAM_NAME) String dataStream) {
        this.indexer = indexer;
        this.dataStream = dataStream;
    }

    public void recordMetric(SecurityEvent event, Set<? extends MetricAction> actions) {
        // Sends one index call per action. An empty set writes nothing. Each document gets the
        // action's own name and time.
        actions.forEach(action -> indexer.index(dataStream, document(event, action.name(), action.timestamp())));
    }

    /**
     * Records the time from the event to now when the event, as it was before a status change,
     * had not left NEW yet, so only the first response of an event is counted.
     */
    public void recordTimeFirstResponse(SecurityEvent event) {
        // A null status counts like NEW here, so an event that was never given a status still
        // records its first response.
        if (event.status() != null && event.status() != SecurityEvent.Status.NEW) {
            return;
        }
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        final Map<String, Object> document = document(event, ACTION_FIRST_RESPONSE, now);
        final DateTime eventTime = event.event().eventTimestamp();
        if (eventTime != null) {
            // The response time is now minus the event time: an event at 10:00:00.000 handled at
            // 10:00:05.250 gives 5250. It is left out when the event time is unknown.
            document.put("response_time_ms", now.getMillis() - eventTime.getMillis());
        }
        indexer.index(dataStream, document);
    }

    /**
     * Leaves out null values rather than storing them; the timestamp is written as the DateTime's
     * ISO string.
     */
    private static Map<String, Object> document(SecurityEvent event, String action, DateTime timestamp) {
        final Map<String, Object> document = new HashMap<>();
        document.put("event_id", event.eventId());
        document.put("action", action);
        if (timestamp != null) {
            document.put("timestamp", timestamp.toString());
        }
        if (event.status() != null) {
            document.put("status", event.status().name());
        }
        if (event.owner() != null) {
            document.put("owner", event.owner());
        }
        return document;
    }
}
