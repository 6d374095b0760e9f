// Stand-in for the host's failure to write one document.
package org.graylog2.indexer.messages;

public record IndexingError(Indexable message, String index, Type type, String errorMessage) {
    public enum Type {
        Unknown
    }

    public static IndexingError create(Indexable message, String index, Type type, String errorMessage) {
        return new IndexingError(message, index, type, errorMessage);
    }
}
