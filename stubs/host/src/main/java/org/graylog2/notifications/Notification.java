// Stand-in for the host's system notification (shown to admins in the host's UI).
package org.graylog2.notifications;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;

public class Notification {
    public enum Type {
        GENERIC,
        DATA_TIERING_ROLLOVER_ERROR
    }

    public enum Severity {
        NORMAL,
        URGENT
    }

    private DateTime timestamp;
    private final Map<String, Object> details = new LinkedHashMap<>();
    private Type type;
    private String key;
    private Severity severity;
    private String nodeId;

    public Notification(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    public Notification addTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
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
        this.nodeId = nodeId;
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

    public String getNodeId() {
        return nodeId;
    }

    public DateTime getTimestamp() {
        return timestamp;
    }

    public Object getDetail(String key) {
        return details.get(key);
    }

    boolean sameAs(Type type, String key) {
        return this.type == type && Objects.equals(this.key, key);
    }
}
