// Stand-in for the host's index set built from its stored configuration.
package org.graylog2.indexer;

import jakarta.inject.Inject;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indices.IndicesAdapter;

public class MongoIndexSet implements IndexSet {
    private final IndexSetConfig config;
    private final IndicesAdapter indicesAdapter;

    public MongoIndexSet(IndexSetConfig config, IndicesAdapter indicesAdapter) {
        this.config = config;
        this.indicesAdapter = indicesAdapter;
    }

    @Override
    public IndexSetConfig getConfig() {
        return config;
    }

    @Override
    public String getIndexPrefix() {
        return config.indexPrefix();
    }

    /** The index with the highest number. */
    @Override
    public String getWriteIndexAlias() {
        // Returns the highest-numbered concrete index name, or prefix_0 when there is none, where
        // Graylog returns the alias <prefix>_deflector that points at the current write index.
        return config.indexPrefix() + "_" + Math.max(0, highestIndexNumber());
    }

    /** Indices of the set are named {@code <prefix>_<number>}. */
    public boolean isManagedIndex(String index) {
        return index != null && index.matches(java.util.regex.Pattern.quote(config.indexPrefix()) + "_\\d+");
    }

    @Override
    public void setUp() {
        if (indicesAdapter.indices(config.indexPrefix() + "_").isEmpty()) {
            indicesAdapter.create(config.indexPrefix() + "_0");
        }
    }

    @Override
    public void cycle() {
        indicesAdapter.create(config.indexPrefix() + "_" + (highestIndexNumber() + 1));
    }

    private int highestIndexNumber() {
        return indicesAdapter.indices(config.indexPrefix() + "_").stream()
                .filter(this::isManagedIndex)
                .mapToInt(index -> Integer.parseInt(index.substring(config.indexPrefix().length() + 1)))
                .max().orElse(-1);
    }

    /** Builds index sets over the host's indices. */
    public static class Factory {
        private final IndicesAdapter indicesAdapter;

        @Inject
        public Factory(IndicesAdapter indicesAdapter) {
            this.indicesAdapter = indicesAdapter;
        }

        public MongoIndexSet create(IndexSetConfig config) {
            return new MongoIndexSet(config, indicesAdapter);
        }
    }
}
