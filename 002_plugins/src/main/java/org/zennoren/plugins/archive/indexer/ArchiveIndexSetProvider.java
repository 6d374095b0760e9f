package org.zennoren.plugins.archive.indexer;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The index set that restored archives and data warehouse retrievals are written into. It is
 * found by its index prefix and created on first use.
 */
@Singleton
public class ArchiveIndexSetProvider {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveIndexSetProvider.class);
    public static final String INDEX_PREFIX = "restored-archive";

    private final IndexSetService indexSetService;
    private final IndexSetRegistry indexSetRegistry;

    @Inject
    public ArchiveIndexSetProvider(IndexSetService indexSetService, IndexSetRegistry indexSetRegistry) {
        this.indexSetService = indexSetService;
        this.indexSetRegistry = indexSetRegistry;
    }

    /**
     * Empty when the index set can neither be found nor created.
     */
    public synchronized Optional<IndexSet> get() {
        try {
            final IndexSetConfig config = indexSetService.findAll().stream()
                    .filter(c -> INDEX_PREFIX.equals(c.indexPrefix()))
                    .findFirst()
                    .orElseGet(() -> indexSetService.save(new IndexSetConfig(null, "Restored Archives",
                            "Indices of restored archives and data warehouse retrievals", INDEX_PREFIX)));
            return indexSetRegistry.get(config.id());
        } catch (RuntimeException e) {
            LOG.error("Unable to find or create the archive index set", e);
            return Optional.empty();
        }
    }
}
