// Stand-in for the host's log message: its fields by name.
package org.graylog2.plugin;

import java.util.HashMap;
import java.util.Map;

public class Message {
    private final Map<String, Object> fields = new HashMap<>();

    public Message(Map<String, Object> fields) {
        this.fields.putAll(fields);
    }

    public Object getField(String name) {
        return fields.get(name);
    }
}
