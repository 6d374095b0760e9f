// Stand-in for the host's bulk writer of documents to the search cluster (here: the in-memory indices).
package org.graylog2.indexer.messages;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.graylog2.indexer.indices.Indices;

@Singleton
public class Messages {
    private final Indices indices;

    @Inject
    public Messages(Indices indices) {
        this.indices = indices;
    }

    /** Writes each document to its index set's write index; failed writes are returned, not thrown. */
    public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
        final List<IndexingError> errors = new ArrayList<>();
        for (IndexingRequest request : requests) {
            final String index = request.indexSet().getWriteIndexAlias();
            try {
                indices.index(index, request.message().getId(), request.message().toElasticSearchObject());
            } catch (RuntimeException e) {
                errors.add(IndexingError.create(request.message(), index, IndexingError.Type.Unknown, e.getMessage()));
            }
        }
        return new IndexingResults(errors);
    }
}
