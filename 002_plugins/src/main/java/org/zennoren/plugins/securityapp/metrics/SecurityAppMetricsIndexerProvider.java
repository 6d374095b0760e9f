/*
 * Supplies the security app metrics indexer over the injected Indices; each get() call builds a
 * new indexer, and all of them write through that same Indices instance.
 */
package org.zennoren.plugins.securityapp.metrics;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import org.graylog2.indexer.indices.Indices;

/**
 * Provides the metrics indexer over the search cluster's indices.
 */
public class SecurityAppMetricsIndexerProvider implements Provider<SecurityAppMetricsIndexer> {
    private final Indices indices;

    @Inject
    public SecurityAppMetricsIndexerProvider(Indices indices) {
        this.indices = indices;
    }

    @Override
    public SecurityAppMetricsIndexer get() {
        return new SecurityAppMetricsIndexer(indices);
    }
}
