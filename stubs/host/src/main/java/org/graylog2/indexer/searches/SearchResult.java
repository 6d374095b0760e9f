// Stand-in for the host's result of a message search.
package org.graylog2.indexer.searches;

import java.util.List;

import org.graylog2.indexer.results.ResultMessage;

public class SearchResult {
    private final List<ResultMessage> results;

    public SearchResult(List<ResultMessage> results) {
        this.results = results;
    }

    public List<ResultMessage> getResults() {
        return results;
    }
}
