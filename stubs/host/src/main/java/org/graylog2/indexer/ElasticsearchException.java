// Stand-in for the host's error of a call to the search cluster.
package org.graylog2.indexer;

public class ElasticsearchException extends RuntimeException {
    public ElasticsearchException(String message) {
        super(message);
    }
}
