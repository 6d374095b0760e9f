// Stand-in for the host's registry of the index sets built from the stored index set configs.
package org.graylog2.indexer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.graylog2.indexer.indexset.IndexSetService;

@Singleton
public class IndexSetRegistry {
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory indexSetFactory;

    @Inject
    public IndexSetRegistry(IndexSetService indexSetService, MongoIndexSet.Factory indexSetFactory) {
        this.indexSetService = indexSetService;
        this.indexSetFactory = indexSetFactory;
    }

    /**
     * Reads the stored configs on each call; the host's registry caches them until index sets
     * change.
     */
    public Set<IndexSet> getAll() {
        final Set<IndexSet> all = new LinkedHashSet<>();
        indexSetService.findAll().forEach(config -> all.add(indexSetFactory.create(config)));
        return all;
    }

    public Optional<IndexSet> get(String id) {
        return indexSetService.get(id).map(indexSetFactory::create);
    }
}
