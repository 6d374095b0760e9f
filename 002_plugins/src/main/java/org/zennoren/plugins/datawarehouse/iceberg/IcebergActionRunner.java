/*
 * Performs two maintenance jobs on an Iceberg table inside this JVM, reporting progress and
 * checking for cancellation through the action context. Compaction scans the current files, groups
 * the undersized ones by partition path, reads each group's rows back with the generic Parquet
 * reader, writes them to one new file, and commits a rewrite that swaps the group for that file.
 * Snapshot expiry first counts the snapshots it expects to drop and reports that count as the
 * total. It then lets Iceberg's expire action remove them in a single commit.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.iceberg.DataFile;
import org.apache.iceberg.FileFormat;
import org.apache.iceberg.FileScanTask;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.RewriteFiles;
import org.apache.iceberg.Snapshot;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.GenericAppenderFactory;
import org.apache.iceberg.data.Record;
import org.apache.iceberg.data.parquet.GenericParquetReaders;
import org.apache.iceberg.expressions.Expression;
import org.apache.iceberg.io.CloseableIterable;
import org.apache.iceberg.io.DataWriter;
import org.apache.iceberg.io.OutputFileFactory;
import org.apache.iceberg.parquet.Parquet;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;

/**
 * Runs Iceberg table maintenance in this process: compaction of small data files and expiry of
 * old snapshots.
 */
public class IcebergActionRunner {

    /**
     * Rewrites, per partition matching the filter, the data files smaller than the target size
     * into one file, when there are at least two of them. A unit of work is one partition.
     */
    public void runCompactDataFiles(Table table, Expression filter, long targetFileSizeBytes, DefaultIcebergActionContext ctx) {
        final PartitionSpec spec = table.spec();
        final Map<String, List<DataFile>> partitions = new LinkedHashMap<>();
        // A table with no snapshot has no files, so the scan is skipped and a total of zero units
        // is reported.
        if (table.currentSnapshot() != null) {
            try (CloseableIterable<FileScanTask> tasks = table.newScan().filter(filter).planFiles()) {
                for (FileScanTask task : tasks) {
                    if (task.file().fileSizeInBytes() < targetFileSizeBytes) {
                        // Files are keyed by their partition path, so files of the same partition
                        // end up in one list, and the LinkedHashMap keeps partitions in scan
                        // order.
                        partitions.computeIfAbsent(spec.partitionToPath(task.file().partition()), k -> new ArrayList<>()).add(task.file());
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // A partition holding a single small file is left alone, since rewriting it would produce
        // one file again.
        final List<List<DataFile>> groups = partitions.values().stream().filter(files -> files.size() > 1).toList();
        ctx.totalUnits().accept(groups.size());
        for (List<DataFile> files : groups) {
            // Cancellation is checked only between partitions, so partitions already committed
            // stay compacted when the action stops.
            ctx.checkCancelled();
            final DataFile compacted = rewrite(table, files);
            final RewriteFiles rewrite = table.newRewrite();
            files.forEach(rewrite::deleteFile);
            rewrite.addFile(compacted);
            // Each partition is committed on its own, so a failure in a later partition does not
            // undo earlier ones.
            rewrite.commit();
            ctx.unitsDone().accept(1);
        }
    }

    /**
     * Copies every row of the given files, in list order, into one new Parquet data file in the
     * first file's partition, so the caller must pass files of a single partition. The writer is
     * closed before toDataFile is called, because the data file's size and metrics are only
     * complete after close.
     */
    private static DataFile rewrite(Table table, List<DataFile> files) {
        final var appenderFactory = new GenericAppenderFactory(table.schema(), table.spec());
        final var outputFiles = OutputFileFactory.builderFor(table, 1, System.nanoTime()).format(FileFormat.PARQUET).build();
        final var partition = files.get(0).partition();
        final DataWriter<Record> writer = appenderFactory.newDataWriter(outputFiles.newOutputFile(table.spec(), partition), FileFormat.PARQUET, partition);
        try (writer) {
            for (DataFile file : files) {
                // Each file is read with the table's current schema as both projection and read
                // schema, and its records are copied one by one into the new file. The reader is
                // closed after each file.
                try (CloseableIterable<Record> records = Parquet.read(table.io().newInputFile(file.location()))
                        .project(table.schema())
                        .createReaderFunc(fileSchema -> GenericParquetReaders.buildReader(table.schema(), fileSchema))
                        .build()) {
                    records.forEach(writer::write);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.toDataFile();
    }

    /**
     * Expires the snapshots taken before the given time, keeping at least the last retainLast
     * ones. A unit of work is one expired snapshot.
     */
    public void runExpireSnapshots(IcebergTableLoader tableLoader, TableIdentifier tableId, Instant olderThan, int retainLast,
                                   DefaultIcebergActionContext ctx) {
        final Table table = tableLoader.loadTable(tableId);
        final List<Snapshot> newestFirst = new ArrayList<>();
        table.snapshots().forEach(newestFirst::add);
        newestFirst.sort(Comparator.comparingLong(Snapshot::timestampMillis).reversed());
        // Sorting newest first lets skip set aside the retained snapshots, and only the remaining
        // ones older than the cutoff are counted. For example, with retainLast 3 and snapshots
        // t1<t2<t3<t4<t5, skipping leaves t2 and t1, each counted if it is before olderThan. A
        // retainLast below one is raised to one, the same floor passed to the expire action.
        final long expiring = newestFirst.stream()
                .skip(Math.max(retainLast, 1))
                .filter(snapshot -> snapshot.timestampMillis() < olderThan.toEpochMilli())
                .count();
        ctx.totalUnits().accept(expiring);
        // When nothing would expire, no commit is made and the reported total stays zero.
        if (expiring == 0) {
            return;
        }
        ctx.checkCancelled();
        table.expireSnapshots()
                .expireOlderThan(olderThan.toEpochMilli())
                .retainLast(Math.max(retainLast, 1))
                .commit();
        // The whole count is reported in one step, because the expire action runs as one commit.
        ctx.unitsDone().accept(expiring);
    }
}
