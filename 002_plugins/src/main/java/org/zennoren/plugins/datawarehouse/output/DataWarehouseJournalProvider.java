package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.graylog2.shared.journal.InMemoryJournal;

/**
 * The one data warehouse journal of this node, which is also a service started with the server.
 */
@Singleton
public class DataWarehouseJournalProvider implements Provider<InMemoryJournal> {
    private final InMemoryJournal journal;

    @Inject
    public DataWarehouseJournalProvider(DataWarehouseJournalConfig config) {
        this.journal = new InMemoryJournal(config.maxEntries());
    }

    @Override
    public InMemoryJournal get() {
        return journal;
    }
}
