// Stand-in for the host's error of a call to the search cluster naming an index that does not exist.
package org.graylog2.indexer;

public class IndexNotFoundException extends ElasticsearchException {
    public IndexNotFoundException(String message) {
        super(message);
    }
}
