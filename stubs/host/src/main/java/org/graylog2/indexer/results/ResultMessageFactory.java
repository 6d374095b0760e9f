// Stand-in for the host's factory of search hits from stored documents.
package org.graylog2.indexer.results;

import java.util.HashMap;
import java.util.Map;

import org.graylog2.plugin.Message;

public class ResultMessageFactory {
    public ResultMessage parseFromSource(String id, String index, Map<String, Object> source) {
        final Map<String, Object> fields = new HashMap<>(source);
        fields.put(Message.FIELD_ID, id);
        return new ResultMessage(new Message(fields), index);
    }
}
