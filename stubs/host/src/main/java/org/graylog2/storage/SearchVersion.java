// Stand-in for the host's description of the search engine it stores messages in.
package org.graylog2.storage;

import com.github.zafarkhaja.semver.Version;

public record SearchVersion(Distribution distribution, Version version) {
    public enum Distribution {
        OPENSEARCH, ELASTICSEARCH, DATANODE
    }
}
