/*
 * Runs as a Guava execution-thread service that drains the data warehouse journal into Iceberg
 * tables. The outer loop waits up to 250 ms on a semaphore that the journal writer releases, then
 * the inner loop reads batches of the configured size until a read comes back empty or the service
 * stops. Each batch is decoded, grouped by stream and handed to the Iceberg writer one stream at a
 * time. The offset of the batch's last entry is committed only after every stream's write has
 * returned.
 */
package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournal;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournalSignal;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.graylog2.shared.journal.Journal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves journaled messages into the stream tables: reads a batch, writes it per stream and
 * commits the journal offset once the batch is in the tables. A failed write leaves the batch in
 * the journal and is tried again.
 */
public class DataWarehouseJournalReader extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseJournalReader.class);
    private static final long RETRY_MILLIS = 1000;

    private final IcebergWriter writer;
    private final Journal journal;
    private final Semaphore signal;
    private final ObjectMapper objectMapper;
    private final DataWarehouseJournalConfig journalConfig;

    public interface Factory {
        DataWarehouseJournalReader create(IcebergWriter writer, DataWarehouseConfig config);
    }

    @Inject
    public DataWarehouseJournalReader(@Assisted IcebergWriter writer,
                                      @Assisted DataWarehouseConfig config,
                                      @DataWarehouseJournal Journal journal,
                                      @DataWarehouseJournalSignal Semaphore signal,
                                      ObjectMapper objectMapper,
                                      DataWarehouseJournalConfig journalConfig) {
        this.writer = writer;
        this.journal = journal;
        this.signal = signal;
        this.objectMapper = objectMapper;
        this.journalConfig = journalConfig;
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            // The timed wait makes the loop poll the journal even when no permit arrives; draining
            // the permits folds many releases into one wake-up, since a single pass reads
            // everything available anyway.
            if (signal.tryAcquire(250, TimeUnit.MILLISECONDS)) {
                signal.drainPermits();
            }
            List<Journal.JournalReadEntry> batch;
            while (isRunning() && !(batch = journal.read(journalConfig.readBatchSize())).isEmpty()) {
                try {
                    writeBatch(batch);
                    // Reached only when every stream write returned; an exception from decoding or
                    // writing skips this commit, so the batch's offset is not marked done.
                    journal.markJournalOffsetCommitted(batch.get(batch.size() - 1).offset());
                } catch (Exception e) {
                    LOG.warn("Unable to write journal entries to the data warehouse, retrying: {}", e.getMessage());
                    // The pause keeps a writer that keeps failing from spinning the thread;
                    // afterwards the inner loop reads again as long as the service runs.
                    Thread.sleep(RETRY_MILLIS);
                }
            }
        }
    }

    private void writeBatch(List<Journal.JournalReadEntry> batch) throws Exception {
        // A LinkedHashMap keeps streams in the order they first appear in the batch; for entries
        // of streams a, b, a this yields two writes, first a with two rows, then b with one.
        final Map<String, List<IcebergWriter.Row>> rowsByStream = new LinkedHashMap<>();
        for (Journal.JournalReadEntry read : batch) {
            // Payloads are the JSON the journal writer made from its Entry record; the entry's
            // fields map is serialized again into the row's bytes.
            final var entry = objectMapper.readValue(read.payload(), DataWarehouseJournalWriter.Entry.class);
            rowsByStream.computeIfAbsent(entry.streamId(), k -> new ArrayList<>())
                    .add(new IcebergWriter.Row(entry.id(), entry.timestamp(), objectMapper.writeValueAsBytes(entry.fields()), null, entry.indexed()));
        }
        for (Map.Entry<String, List<IcebergWriter.Row>> stream : rowsByStream.entrySet()) {
            writer.write(stream.getKey(), stream.getValue());
        }
    }
}
