package org.zennoren.plugins.securityapp.metrics;

import java.util.Map;
import java.util.UUID;

import org.graylog2.indexer.indices.Indices;

/**
 * Writes the security app's metrics documents into their data streams, creating a data stream on
 * its first document.
 */
public class SecurityAppMetricsIndexer {
    private final Indices indices;

    public SecurityAppMetricsIndexer(Indices indices) {
        this.indices = indices;
    }

    public void index(String dataStream, Map<String, Object> document) {
        if (!indices.exists(dataStream)) {
            indices.create(dataStream, null);
        }
        indices.index(dataStream, UUID.randomUUID().toString(), document);
    }
}
