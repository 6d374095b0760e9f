package org.zennoren.plugins.datawarehouse.output;

import com.github.joschi.jadconfig.Parameter;

import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;

/**
 * Server settings of the data warehouse journal: how many messages it holds at most and how many
 * the reader writes to the tables at once.
 */
public class DataWarehouseJournalConfig implements PluginConfigBean {
    @Parameter("data_warehouse_journal_max_entries")
    private long maxEntries = 1_000_000;

    @Parameter("data_warehouse_journal_read_batch_size")
    private int readBatchSize = 1000;

    /**
     * The journal is kept in memory, so it needs no setting of the server's configuration.
     */
    public DataWarehouseJournalConfig(Configuration configuration) {
    }

    public long maxEntries() {
        return maxEntries;
    }

    public int readBatchSize() {
        return readBatchSize;
    }
}
