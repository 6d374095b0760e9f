// Stand-in for the host's access to messages in the search indices (here the in-memory indices).
package org.graylog2.indexer.messages;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.ResultMessageFactory;

@Singleton
public class MessagesAdapter {
    private final Indices indices;
    private final Messages messages;
    private final ResultMessageFactory resultMessageFactory;

    @Inject
    public MessagesAdapter(Indices indices, Messages messages, ResultMessageFactory resultMessageFactory) {
        this.indices = indices;
        this.messages = messages;
        this.resultMessageFactory = resultMessageFactory;
    }

    /** The message with this id in this index; a missing one is an IOException. */
    public ResultMessage get(String messageId, String index) throws IOException {
        final Map<String, Object> source = indices.get(index, messageId)
                .orElseThrow(() -> new IOException("Message " + messageId + " not found in index " + index));
        return resultMessageFactory.parseFromSource(messageId, index, source);
    }

    public IndexingResults bulkIndex(List<IndexingRequest> requests) {
        return messages.bulkIndexRequests(requests, false);
    }
}
