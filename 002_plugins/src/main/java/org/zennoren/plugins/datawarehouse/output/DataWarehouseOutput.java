/*
 * Turns filtered messages into data warehouse journal entries. For each message, every stream
 * listed under the data warehouse destination whose archiving is selected gets one entry, flagged
 * as indexed when that same stream also routed the message to the indexer destination. All entries
 * of one call go to the journal in a single write.
 */
package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.graylog2.outputs.FilteredMessage;
import org.graylog2.outputs.FilteredMessageOutput;
import org.graylog2.plugin.Message;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The output of the "data-warehouse" destination: each message is journaled for every stream that
 * routed it here and is archived.
 */
public class DataWarehouseOutput implements FilteredMessageOutput {
    public static final String DESTINATION = "data-warehouse";
    private static final String INDEXER_DESTINATION = "indexer";
    private static final DateTimeFormatter MESSAGE_DATE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSS").withZoneUTC();

    private final DataWarehouseJournalWriter journalWriter;
    private final DataWarehouseArchiveSelectionService selectionService;

    @Inject
    public DataWarehouseOutput(DataWarehouseJournalWriter journalWriter, DataWarehouseArchiveSelectionService selectionService) {
        this.journalWriter = journalWriter;
        this.selectionService = selectionService;
    }

    @Override
    public void writeFiltered(List<FilteredMessage> messages) throws Exception {
        final List<DataWarehouseJournalWriter.Entry> entries = new ArrayList<>();
        for (FilteredMessage filtered : messages) {
            final Set<String> indexedStreams = filtered.destinations().getOrDefault(INDEXER_DESTINATION, Set.of());
            final Message message = filtered.message();
            final Map<String, Object> fields = message.getFields();
            // The id comes from "_id", or from "id" when "_id" is absent; with neither, each
            // stream's entry gets its own random UUID, because it is generated inside the stream
            // loop.
            final Object id = fields.getOrDefault("_id", fields.get("id"));
            for (String streamId : filtered.destinations().getOrDefault(DESTINATION, Set.of())) {
                if (selectionService.isArchived(streamId)) {
                    entries.add(new DataWarehouseJournalWriter.Entry(streamId, id == null ? UUID.randomUUID().toString() : id.toString(),
                            timestamp(fields.get("timestamp")), indexedStreams.contains(streamId), fields));
                }
            }
        }
        // Called even when no stream qualified; the journal writer returns at once on an empty
        // list without waking the reader.
        journalWriter.write(entries);
    }

    private static Instant timestamp(Object value) {
        if (value instanceof DateTime dateTime) {
            return dateTime.toDate().toInstant();
        } else if (value instanceof Instant instant) {
            return instant;
        } else if (value != null) {
            final String text = value.toString();
            // A string containing "T" is parsed as an ISO-8601 instant, any other as "yyyy-MM-dd
            // HH:mm:ss.SSS" in UTC; text matching neither throws, which fails the whole call
            // before anything is journaled.
            return text.contains("T") ? Instant.parse(text) : MESSAGE_DATE.parseDateTime(text).toDate().toInstant();
        }
        // A missing timestamp falls back to the time the message is archived.
        return Instant.now();
    }
}
