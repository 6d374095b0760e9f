// Stand-in for the host's log message: its fields by name, among them its id and the ids of its streams.
package org.graylog2.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.indexer.messages.Indexable;
import org.graylog2.plugin.streams.Stream;

public class Message implements Indexable {
    public static final String FIELD_ID = "_id";
    public static final String FIELD_STREAMS = "streams";

    private final Map<String, Object> fields = new HashMap<>();

    public Message(Map<String, Object> fields) {
        this.fields.putAll(fields);
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    @Override
    public String getId() {
        return (String) fields.get(FIELD_ID);
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    /** Adds the stream's id to the message's "streams" field. */
    public void addStream(Stream stream) {
        final List<Object> streams = fields.get(FIELD_STREAMS) instanceof Collection<?> ids ? new ArrayList<>(ids) : new ArrayList<>();
        if (!streams.contains(stream.getId())) {
            streams.add(stream.getId());
        }
        fields.put(FIELD_STREAMS, streams);
    }

    /** The stored document: every field but the id. */
    @Override
    public Map<String, Object> toElasticSearchObject() {
        final Map<String, Object> document = new HashMap<>(fields);
        document.remove(FIELD_ID);
        return document;
    }
}
