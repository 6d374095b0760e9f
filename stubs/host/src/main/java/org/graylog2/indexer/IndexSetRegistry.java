// Stand-in for the host's registry of the index sets built from the stored index set configs.
package org.graylog2.indexer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;

@Singleton
public class IndexSetRegistry {
    private final IndexSetService indexSetService;

    @Inject
    public IndexSetRegistry(IndexSetService indexSetService) {
        this.indexSetService = indexSetService;
    }

    public Set<IndexSet> getAll() {
        final Set<IndexSet> all = new LinkedHashSet<>();
        indexSetService.findAll().forEach(config -> all.add(new ConfiguredIndexSet(config)));
        return all;
    }

    public Optional<IndexSet> get(String id) {
        return indexSetService.get(id).map(ConfiguredIndexSet::new);
    }

    /** An index set whose write index is named by its prefix with the suffix "_0". */
    private record ConfiguredIndexSet(IndexSetConfig config) implements IndexSet {
        @Override
        public IndexSetConfig getConfig() {
            return config;
        }

        @Override
        public String getIndexPrefix() {
            return config.indexPrefix();
        }

        @Override
        public String getWriteIndexAlias() {
            return config.indexPrefix() + "_0";
        }
    }
}
