// Stand-in for the host's outcome of a bulk write: the documents that could not be written.
package org.graylog2.indexer.messages;

import java.util.List;

public record IndexingResults(List<Error> errors) {
    public record Error(Indexable message, String index, String errorMessage) {
    }
}
