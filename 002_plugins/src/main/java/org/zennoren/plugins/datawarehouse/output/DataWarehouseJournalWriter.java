package org.zennoren.plugins.datawarehouse.output;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.DataWarehouseJournal;
import org.zennoren.plugins.datawarehouse.DataWarehouseJournalSignal;
import org.graylog2.shared.journal.Journal;

/**
 * Writes messages for the data warehouse to its journal, one entry per message and stream, and
 * wakes the journal reader.
 */
public class DataWarehouseJournalWriter {
    private final Journal journal;
    private final Semaphore signal;
    private final ObjectMapper objectMapper;

    /**
     * A journal entry: the stream whose table gets the message, whether the message went to the
     * indexer too, and the message.
     */
    public record Entry(@JsonProperty("stream_id") String streamId,
                        @JsonProperty("id") String id,
                        @JsonProperty("timestamp") Instant timestamp,
                        @JsonProperty("indexed") boolean indexed,
                        @JsonProperty("fields") Map<String, Object> fields) {
    }

    @Inject
    public DataWarehouseJournalWriter(@DataWarehouseJournal Journal journal,
                                      @DataWarehouseJournalSignal Semaphore signal,
                                      ObjectMapper objectMapper) {
        this.journal = journal;
        this.signal = signal;
        this.objectMapper = objectMapper;
    }

    public void write(List<Entry> entries) throws JsonProcessingException {
        if (entries.isEmpty()) {
            return;
        }
        final List<Journal.Entry> journalEntries = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            journalEntries.add(journal.createEntry(entry.id().getBytes(StandardCharsets.UTF_8), objectMapper.writeValueAsBytes(entry)));
        }
        journal.write(journalEntries);
        signal.release();
    }
}
