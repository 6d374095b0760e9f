// Stand-in for the host's system notification (shown to admins in the host's UI).
package org.graylog2.notifications;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

public class Notification {
    /**
     * This stub defines only two of the host's many notification types.
     */
    public enum Type {
        GENERIC,
        DATA_TIERING_ROLLOVER_ERROR
    }

    public enum Severity {
        NORMAL,
        URGENT
    }

    private final Map<String, Object> details = new LinkedHashMap<>();
    private Type type;
    private String key;
    private Severity severity;

    /** The time and node of a notification are not kept by this stand-in. */
    public Notification addTimestamp(DateTime timestamp) {
        return this;
    }

    public Notification addType(Type type) {
        this.type = type;
        return this;
    }

    public Notification addKey(String key) {
        this.key = key;
        return this;
    }

    public Notification addSeverity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public Notification addNode(String nodeId) {
        return this;
    }

    public Notification addDetail(String key, Object value) {
        details.put(key, value);
        return this;
    }

    public Type getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public Severity getSeverity() {
        return severity;
    }

    public Object getDetail(String key) {
        return details.get(key);
    }

    boolean sameAs(Type type, String key) {
        return this.type == type && Objects.equals(this.key, key);
    }
}
