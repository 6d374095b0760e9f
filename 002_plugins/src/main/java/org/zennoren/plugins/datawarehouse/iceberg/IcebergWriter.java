/*
 * Turns a batch of rows into Iceberg records of the stream table's current schema, groups them by
 * the partition each record falls into, and writes one Parquet data file per group. All the files
 * are then committed in a single append. The table is fetched, and created or upgraded if needed,
 * through IcebergTableProvider on every call. An empty batch returns at once without touching the
 * catalog.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.iceberg.AppendFiles;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.PartitionKey;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.GenericRecord;
import org.apache.iceberg.data.InternalRecordWrapper;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.OutputFileFactory;

/**
 * Appends rows to a stream's table: one Parquet data file per hour partition and one commit per
 * call.
 */
public class IcebergWriter {
    private final IcebergCatalog catalog;
    private final IcebergTableProvider tableProvider;

    /**
     * One message: its id, time, serialized form, the serialized form it arrived in (if kept),
     * and whether it was written to the indexer too.
     */
    public record Row(String id, Instant timestamp, byte[] raw, @Nullable byte[] rawOriginalSource, boolean indexed) {
    }

    /**
     * Each call writes one file per hour partition, whatever the target file size.
     */
    public IcebergWriter(IcebergCatalog catalog, IcebergTableProvider tableProvider, long targetFileSize) {
        this.catalog = catalog;
        this.tableProvider = tableProvider;
    }

    public void write(String streamId, List<Row> rows) throws IOException {
        if (rows.isEmpty()) {
            return;
        }
        final Table table = tableProvider.getOrCreateTable(catalog, streamId);
        final Schema schema = table.schema();
        final PartitionSpec spec = table.spec();
        final PartitionKey partitionKey = new PartitionKey(spec, schema);
        // The wrapper converts the record's Java values, such as the OffsetDateTime timestamp,
        // into Iceberg's internal forms so that partition transforms can be computed on them.
        final InternalRecordWrapper wrapper = new InternalRecordWrapper(schema.asStruct());
        final Map<PartitionKey, List<Record>> partitions = new LinkedHashMap<>();
        for (Row row : rows) {
            final GenericRecord record = GenericRecord.create(schema);
            record.setField(IcebergSchemaRegistry.COLUMN_ID, row.id());
            // The column takes an OffsetDateTime, and UTC is used so the stored value is the same
            // instant as the row's timestamp.
            record.setField(IcebergSchemaRegistry.COLUMN_TIMESTAMP, OffsetDateTime.ofInstant(row.timestamp(), ZoneOffset.UTC));
            record.setField(IcebergSchemaRegistry.COLUMN_RAW, ByteBuffer.wrap(row.raw()));
            // A missing original source becomes a null column value rather than an empty buffer.
            record.setField(IcebergSchemaRegistry.COLUMN_RAW_ORIGINAL_SOURCE, row.rawOriginalSource() == null ? null : ByteBuffer.wrap(row.rawOriginalSource()));
            record.setField(IcebergSchemaRegistry.COLUMN_INDEXED, row.indexed());
            partitionKey.partition(wrapper.wrap(record));
            // One PartitionKey is refilled for every record, so it is copied before use as a map
            // key; otherwise later rows would overwrite the keys of earlier groups.
            partitions.computeIfAbsent(partitionKey.copy(), k -> new ArrayList<>()).add(record);
        }

        final GenericAppenderFactory appenderFactory = new GenericAppenderFactory(schema, spec);
        final OutputFileFactory files = OutputFileFactory.builderFor(table, 1, System.nanoTime())
                .format(FileFormat.PARQUET)
                .build();
        final AppendFiles append = table.newAppend();
        for (Map.Entry<PartitionKey, List<Record>> partition : partitions.entrySet()) {
            final DataWriter<Record> writer = appenderFactory.newDataWriter(
                    files.newOutputFile(spec, partition.getKey()), FileFormat.PARQUET, partition.getKey());
            // The writer must be closed before toDataFile is called. An IOException from writing
            // leaves the method before commit, so nothing from this batch is appended.
            try (writer) {
                writer.write(partition.getValue());
            }
            append.appendFile(writer.toDataFile());
        }
        // The files of all partitions become visible together in one snapshot, so readers never
        // see only part of a batch.
        append.commit();
    }
}
