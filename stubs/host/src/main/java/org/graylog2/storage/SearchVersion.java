// Stand-in for the host's description of the search engine it stores messages in.
package org.graylog2.storage;

public record SearchVersion(Distribution distribution) {
    public enum Distribution {
        OPENSEARCH
    }
}
