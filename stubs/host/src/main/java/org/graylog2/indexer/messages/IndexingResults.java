// Stand-in for the host's outcome of a bulk write: the documents that could not be written.
package org.graylog2.indexer.messages;

import java.util.List;

public record IndexingResults(List<IndexingError> errors) {
    /** The successes are not kept here. */
    public static IndexingResults create(List<Indexable> successes, List<IndexingError> errors) {
        return new IndexingResults(List.copyOf(errors));
    }

    public static IndexingResults empty() {
        return new IndexingResults(List.of());
    }
}
