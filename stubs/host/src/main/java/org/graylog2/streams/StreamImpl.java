// Stand-in for the host's stream built from its stored fields.
package org.graylog2.streams;

import java.util.Collection;
import java.util.Map;

import org.bson.types.ObjectId;
import org.graylog2.indexer.IndexSet;
import org.graylog2.plugin.streams.Stream;

public class StreamImpl implements Stream {
    private final ObjectId id;
    private final Map<String, Object> fields;
    private final IndexSet indexSet;

    /** The rules and outputs of a stream are not kept by this stand-in. */
    public StreamImpl(ObjectId id, Map<String, Object> fields, Collection<?> rules, Collection<?> outputs, IndexSet indexSet) {
        this.id = id;
        this.fields = fields;
        this.indexSet = indexSet;
    }

    @Override
    public String getId() {
        return id.toHexString();
    }

    @Override
    public String getTitle() {
        return (String) fields.get("title");
    }

    @Override
    public IndexSet getIndexSet() {
        return indexSet;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
