/*
 * Wraps one Iceberg catalog, handed in through the assisted factory, and loads the table from it
 * anew on each call. readArchive returns a lazy scan of rows in a time range. estimateTimeRange
 * and getTableStatistics only plan a scan and sum data-file metadata, reading no rows. toIndexable
 * turns one row back into a document by parsing the bytes of its raw column with the object
 * mapper.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.IcebergGenerics;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.types.Conversions;
import org.apache.iceberg.types.Types;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergSchemaRegistry;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.graylog2.indexer.messages.Indexable;

/**
 * Reads the stream tables of one catalog: their rows in a time range, size estimates and
 * statistics, and rows turned back into documents for the indexer.
 */
public class DataWarehouseReader {
    private static final TypeReference<Map<String, Object>> FIELDS = new TypeReference<>() {};

    private final IcebergCatalog catalog;
    private final ObjectMapper objectMapper;

    public interface Factory {
        DataWarehouseReader create(IcebergCatalog catalog);
    }

    @Inject
    public DataWarehouseReader(@Assisted IcebergCatalog catalog, ObjectMapper objectMapper) {
        this.catalog = catalog;
        this.objectMapper = objectMapper;
    }

    public boolean hasTable(TableIdentifier tableIdentifier) {
        return catalog.tableExists(tableIdentifier);
    }

    /**
     * The rows in the filter's range; the caller closes the result.
     */
    public CloseableIterable<Record> readArchive(TableIdentifier tableIdentifier, TimeRangeFilterExpression filter) {
        return IcebergGenerics.read(catalog.loadTable(tableIdentifier)).where(filter.toExpression()).build();
    }

    /**
     * Counts the rows, bytes and files of the data files that hold rows of the range.
     */
    public SizeEstimate estimateTimeRange(String archiveName, TableIdentifier tableIdentifier, TimeRangeFilterExpression filter) throws IOException {
        final Table table = catalog.loadTable(tableIdentifier);
        long rows = 0;
        long bytes = 0;
        long files = 0;
        // A table without a snapshot has no data files, so the estimate is all zeros.
        if (table.currentSnapshot() != null) {
            // Planning keeps every file whose column metrics may overlap the filter and counts it
            // in full, so the figures can exceed the range. For example, a 1,000-row file with 10
            // rows in range adds all 1,000 rows and its whole size.
            try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(filter.toExpression()).planFiles()) {
                for (FileScanTask task : tasks) {
                    rows += task.file().recordCount();
                    bytes += task.file().fileSizeInBytes();
                    files++;
                }
            }
        }
        return new SizeEstimate(archiveName, tableIdentifier, rows, bytes, files);
    }

    /**
     * Row count and timestamp range of the current snapshot, from the data files' metrics.
     */
    public TableStatistics getTableStatistics(TableIdentifier tableIdentifier) throws IOException {
        final Table table = catalog.loadTable(tableIdentifier);
        final Snapshot snapshot = table.currentSnapshot();
        // No snapshot means an empty table: zero rows and no timestamp range.
        if (snapshot == null) {
            return new TableStatistics(0, null, null);
        }
        final Types.NestedField timestamp = table.schema().findField(IcebergSchemaRegistry.COLUMN_TIMESTAMP);
        long rows = 0;
        Long min = null;
        Long max = null;
        // includeColumnStats keeps each file's lower and upper bounds in the planned tasks; the
        // smallest lower bound and largest upper bound over all files give the range.
        try (CloseableIterable<FileScanTask> tasks = table.newScan().includeColumnStats().planFiles()) {
            for (FileScanTask task : tasks) {
                final DataFile file = task.file();
                rows += file.recordCount();
                final Long lower = bound(file.lowerBounds(), timestamp);
                final Long upper = bound(file.upperBounds(), timestamp);
                // A file with no bound for the column still adds its rows but leaves the range
                // unchanged.
                if (lower != null && (min == null || lower < min)) {
                    min = lower;
                }
                if (upper != null && (max == null || upper > max)) {
                    max = upper;
                }
            }
        }
        return new TableStatistics(rows, toInstant(min), toInstant(max));
    }

    /**
     * The message's fields as stored in the row, with the row's id.
     */
    public Indexable toIndexable(Record record) throws IOException {
        // duplicate gives its own position, so reading the bytes leaves the record's buffer
        // untouched.
        final ByteBuffer raw = ((ByteBuffer) record.getField(IcebergSchemaRegistry.COLUMN_RAW)).duplicate();
        final byte[] bytes = new byte[raw.remaining()];
        raw.get(bytes);
        final Map<String, Object> fields = new HashMap<>(objectMapper.readValue(bytes, FIELDS));
        final String id = (String) record.getField(IcebergSchemaRegistry.COLUMN_ID);
        return new Indexable() {
            @Override
            public String getId() {
                return id;
            }

            // Returns the same map on each call, so a change one caller makes is seen by later
            // calls.
            @Override
            public Map<String, Object> toElasticSearchObject() {
                return fields;
            }
        };
    }

    /**
     * Decodes a file's bound with the column's Iceberg type, which for a timestamp is a Long of
     * microseconds; returns null when the file has no bounds map or no entry for the column.
     */
    private static Long bound(Map<Integer, ByteBuffer> bounds, Types.NestedField field) {
        if (bounds == null || bounds.get(field.fieldId()) == null) {
            return null;
        }
        return Conversions.fromByteBuffer(field.type(), bounds.get(field.fieldId()));
    }

    /**
     * Iceberg timestamps count microseconds from the epoch; for example, 1,500,000 µs becomes
     * 1,500,000,000 ns, which is 1.5 s after the epoch.
     */
    private static Instant toInstant(Long micros) {
        return micros == null ? null : Instant.EPOCH.plusNanos(micros * 1000);
    }
}
