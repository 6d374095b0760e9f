/*
 * Restores archived rows from an Iceberg table into new search indices, limited to a time range,
 * and records each restore in the data warehouse catalog. retrieveArchive picks a sequential or a
 * parallel path from the config. Both paths check that the table exists, estimate the row count
 * for progress, read and convert records, and bulk-index them in batches. When all batches are
 * done or the job is cancelled, they write a catalog restore entry, make the restore indices
 * read-only and schedule index range jobs. restoreIndexMap is shared across calls on one instance
 * and collects every restore index the instance has created, so later catalog entries and range
 * recalculations include earlier indices too.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.StreamSupport;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetWrapper;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.zennoren.scheduler.JobExecutionContext;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.Indexable;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.system.jobs.SystemJobConcurrencyException;
import org.graylog2.system.jobs.SystemJobManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.indexer.indices.Indices.checkIfHealthy;
import static org.graylog2.shared.utilities.StringUtils.f;

public class DataWarehouseRetrievalOperation {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetrievalOperation.class);

    private final Indices indices;
    private final Messages messages;
    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;
    private final CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory;
    private final SystemJobManager systemJobManager;
    /**
     * Maps index name to wrapper for each restore index this instance created. Only
     * ensureRestoreIndex adds entries, and it runs on the calling thread. Catalog updates and
     * range recalculation read the whole key set.
     */
    private final Map<String, ArchiveIndexSetWrapper> restoreIndexMap;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseConfig config;

    @Inject
    public DataWarehouseRetrievalOperation(Indices indices,
                                           Messages messages,
                                           DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                           CreateNewSingleIndexRangeJob.Factory singleIndexRangeJobFactory,
                                           SystemJobManager systemJobManager,
                                           ArchiveIndexSetProvider archiveIndexSetProvider,
                                           DataWarehouseCatalogService catalogService,
                                           DataWarehouseBackendService backendService) {
        this.indices = indices;
        this.messages = messages;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        this.singleIndexRangeJobFactory = singleIndexRangeJobFactory;
        this.systemJobManager = systemJobManager;
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.catalogService = catalogService;
        this.restoreIndexMap = new HashMap<>();
        // The config is read once here. It supplies the bulk batch size, the parallel flag, the
        // in-flight limit, the convert thread count and the convert batch size.
        this.config = backendService.getConfig();
    }

    public Result retrieveArchive(IcebergCatalog catalog,
                                  String archiveName,
                                  TableIdentifier tableIdentifier,
                                  String streamId,
                                  Instant from,
                                  Instant to,
                                  IcebergFilter.InclusionType inclusionType,
                                  Consumer<Integer> progressCallback,
                                  JobExecutionContext ctx) throws IOException {
        // One filter expression drives the row estimate and the read, and its from/to bounds are
        // stored in the catalog entry.
        final var timeRangeFilterExpression = new TimeRangeFilterExpression(from, to, inclusionType);
        // saturatedCast clamps the long setting into int range, so a configured 5,000,000,000
        // becomes Integer.MAX_VALUE instead of wrapping.
        var batchSize = Ints.saturatedCast(config.retrievalBulkBatchSize());

        if (config.parallelRetrievalEnabled()) {
            LOG.info("Starting parallel retrieval of archive <{}/{}> from {} to {} with batch size {}, and {} max in-flight bulk request(s)",
                    archiveName, streamId, from.atZone(ZoneOffset.UTC), to.atZone(ZoneOffset.UTC), batchSize, config.retrievalInflightRequests());
            return doRetrieveArchiveParallel(catalog, archiveName, tableIdentifier, streamId, timeRangeFilterExpression, batchSize, progressCallback, ctx);
        } else {
            LOG.info("Starting retrieval of archive <{}/{}> from {} to {} with batch size {}",
                    archiveName, streamId, from.atZone(ZoneOffset.UTC), to.atZone(ZoneOffset.UTC), batchSize);
            return doRetrieveArchive(catalog, archiveName, tableIdentifier, streamId, timeRangeFilterExpression, batchSize, progressCallback, ctx);
        }
    }

    /**
     * Sequential path: reads records one by one, queues them, and sends a blocking bulk request
     * each time restoreBatchSize requests have built up. The last smaller batch is sent after the
     * loop.
     */
    private Result doRetrieveArchive(IcebergCatalog catalog,
                                     String archiveName,
                                     TableIdentifier tableIdentifier,
                                     String streamId,
                                     TimeRangeFilterExpression timeRangeFilterExpression,
                                     int restoreBatchSize,
                                     Consumer<Integer> progressCallback,
                                     JobExecutionContext ctx) throws IOException {
        final var sw = Stopwatch.createStarted();
        final var dataWareHouseReader = dataWarehouseReaderFactory.create(catalog);
        // Fails before any index is created or any record is read if no archive index set is
        // available.
        final var archiveIndexSet = archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive retrieval."));

        if (!dataWareHouseReader.hasTable(tableIdentifier)) {
            throw new IllegalArgumentException(f("Table <%s> doesn't exist.", tableIdentifier));
        }

        final var restoredAt = Instant.now();
        // The estimate is used only to compute progress percentages, so the actual record count
        // may differ from it.
        final var estimatedRowCount = dataWareHouseReader.estimateTimeRange(archiveName, tableIdentifier, timeRangeFilterExpression).rowCount();

        long recordCount = 0;
        // Nothing is filtered on this path, so the filtered count reported is always zero.
        final long filteredCount = 0;
        try (var records = dataWareHouseReader.readArchive(tableIdentifier, timeRangeFilterExpression)) {
            final var indexFailures = new AtomicLong(0L);
            final var indexingRequests = new ArrayList<IndexingRequest>(restoreBatchSize);

            for (var record : records) {
                // restoredAt is fixed for the call, so every record gets the same name. The first
                // record creates the index and later ones reuse the cached wrapper. An empty range
                // creates no index.
                String targetIndexName = restoreIndexName(streamId, restoredAt);
                final var recordRestoreIndexSet = ensureRestoreIndex(archiveIndexSet, targetIndexName);
                indexingRequests.add(IndexingRequest.create(recordRestoreIndexSet, dataWareHouseReader.toIndexable(record)));
                recordCount++;

                // Cancellation is only checked when a batch is full, so up to one batch of records
                // is read after a cancel request before the method stops.
                if (indexingRequests.size() >= restoreBatchSize) {
                    if (ctx.isCancelled()) {
                        // The batch just filled is dropped without being sent, so its records are
                        // taken back out of the count. With batch size 500 and a cancel at the
                        // third full batch, 1500 becomes 1000.
                        recordCount -= indexingRequests.size();
                        // Indices that already received documents are still made read-only and get
                        // range jobs before the partial result is returned.
                        recalculateIndexRanges();

                        updateCatalogRestoreHistory(streamId,
                                archiveIndexSet,
                                timeRangeFilterExpression.from(),
                                timeRangeFilterExpression.to(),
                                restoredAt,
                                recordCount - indexFailures.get(),
                                indexFailures.get(),
                                true);

                        return new Result(Result.Status.PARTIAL,
                                restoredAt,
                                recordCount - indexFailures.get(),
                                filteredCount,
                                indexFailures.get(),
                                sw.stop().elapsed());
                    }

                    bulkIndex(indexingRequests, indexFailures);
                    // Progress is records read times 100 divided by the estimate. For example,
                    // 1000 of an estimated 4000 gives 25. Math.max avoids dividing by zero when
                    // the estimate is 0, and a low estimate can push the value past 100.
                    progressCallback.accept(Ints.saturatedCast(recordCount * 100 / Math.max(estimatedRowCount, 1)));
                    indexingRequests.clear();
                }
            }

            if (!indexingRequests.isEmpty()) {
                bulkIndex(indexingRequests, indexFailures);
            }

            // A catalog entry is written only if at least one record was read. An empty range
            // still reports progress 100 and a COMPLETE result.
            if (recordCount > 0) {
                updateCatalogRestoreHistory(streamId,
                        archiveIndexSet,
                        timeRangeFilterExpression.from(),
                        timeRangeFilterExpression.to(),
                        restoredAt,
                        recordCount - indexFailures.get(),
                        indexFailures.get(),
                        false);
            }

            recalculateIndexRanges();

            progressCallback.accept(100);

            return Result.create(restoredAt, recordCount - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
        }
    }

    /**
     * Parallel path: records are read in partitions of restoreBatchSize, and each partition is
     * converted on a fork-join pool. Each converted batch is then sent as a bulk request on a
     * cached thread pool. A semaphore with inflightRequests permits caps how many bulk requests
     * run at once.
     */
    private Result doRetrieveArchiveParallel(IcebergCatalog catalog,
                                             String archiveName,
                                             TableIdentifier tableIdentifier,
                                             String streamId,
                                             TimeRangeFilterExpression timeRangeFilterExpression,
                                             int restoreBatchSize,
                                             Consumer<Integer> progressCallback,
                                             JobExecutionContext ctx) throws IOException {
        final var sw = Stopwatch.createStarted();
        final var dataWareHouseReader = dataWarehouseReaderFactory.create(catalog);
        final var archiveIndexSet = archiveIndexSetProvider.get().orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive retrieval."));

        if (!dataWareHouseReader.hasTable(tableIdentifier)) {
            throw new IllegalArgumentException(f("Table <%s> doesn't exist.", tableIdentifier));
        }

        // A value above int range is clamped, and a value below one is rejected so the semaphore
        // can never block forever on its first acquire.
        final int inflightRequests = Ints.saturatedCast(config.retrievalInflightRequests());

        if (inflightRequests < 1) {
            throw new IllegalArgumentException("Max inflight bulk request size must be greater than zero.");
        }

        LOG.debug("Running parallel restore with up to {} inflight requests, batches up to {} messages", inflightRequests, restoreBatchSize);

        final var restoredAt = Instant.now();
        final var estimatedRowCount = dataWareHouseReader.estimateTimeRange(archiveName, tableIdentifier, timeRangeFilterExpression).rowCount();

        // Unlike the sequential path, the single restore index is created before reading. An empty
        // range therefore still creates an index and runs a range job for it, but writes no
        // catalog entry.
        final var targetIndexName = restoreIndexName(streamId, restoredAt);
        final var recordRestoreIndexSet = ensureRestoreIndex(archiveIndexSet, targetIndexName);
        // A cached pool creates threads on demand. The semaphore, not the pool, keeps the number
        // of running bulk tasks at or below inflightRequests.
        final var bulkExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("dwh-retrieval-%d").build());
        final var forkJoinPool = getForkJoinPool();

        try (var records = dataWareHouseReader.readArchive(tableIdentifier, timeRangeFilterExpression)) {
            final var indexFailures = new AtomicLong(0L);
            // Each bulk task holds one permit until it ends. Acquiring all inflightRequests
            // permits therefore means no bulk task is still running.
            final var indexingConcurrency = new Semaphore(inflightRequests);
            // The count is atomic because bulk tasks on executor threads update it concurrently.
            final var recordCount = new AtomicLong();
            long filteredCount = 0L;

            // Guava's partition yields lists of up to restoreBatchSize records, and the last list
            // may be shorter. It rejects a size below one.
            for (var batch : Iterables.partition(records, restoreBatchSize)) {
                final var indexingRequests = new ArrayList<IndexingRequest>(restoreBatchSize);

                LOG.debug("Processing batch of {} records using fork-join pool", batch.size());
                // join blocks until the whole batch is converted, so batches are converted one at
                // a time in read order. A conversion failure is rethrown here and ends the
                // retrieval.
                List<Indexable> indexables = forkJoinPool.submit(new ConvertRecordsTask(dataWareHouseReader, batch)).join();
                indexables.forEach(indexable -> {
                    LOG.trace("Adding indexable {} to bulk request", indexable);
                    indexingRequests.add(IndexingRequest.create(recordRestoreIndexSet, indexable));
                });

                // Cancellation is checked after the batch is converted but before it is submitted,
                // so that batch is never sent. Bulk tasks already submitted are waited for first.
                if (ctx.isCancelled()) {
                    // Waits for every submitted bulk task so that the counts and index ranges
                    // cover all sent batches. The permits are never released, because the method
                    // returns next.
                    indexingConcurrency.acquireUninterruptibly(inflightRequests);
                    recalculateIndexRanges();

                    updateCatalogRestoreHistory(streamId,
                            archiveIndexSet,
                            timeRangeFilterExpression.from(),
                            timeRangeFilterExpression.to(),
                            restoredAt,
                            recordCount.get() - indexFailures.get(),
                            indexFailures.get(),
                            true);

                    return new Result(Result.Status.PARTIAL,
                            restoredAt,
                            recordCount.get() - indexFailures.get(),
                            filteredCount,
                            indexFailures.get(),
                            sw.stop().elapsed());
                }

                LOG.debug("Bulk indexing {} documents", indexingRequests.size());

                try {
                    final var bulkLatency = Stopwatch.createStarted();

                    // Blocks while inflightRequests bulk tasks are running. With a limit of 2,
                    // submitting a third batch waits until one of the first two finishes.
                    indexingConcurrency.acquire();

                    LOG.debug("Bulk index task finished, waited {} to submit another one", bulkLatency.stop().elapsed());

                    // A new list is made for each batch, so the task owns its list and the loop
                    // never changes it while the bulk call runs.
                    bulkExecutor.execute(() -> {
                        try {
                            bulkIndex(indexingRequests, indexFailures);
                        } catch (RuntimeException e) {
                            // A bulk call that throws fails every document of its batch.
                            LOG.error("Bulk indexing of {} documents failed", indexingRequests.size(), e);
                            indexFailures.addAndGet(indexingRequests.size());
                        } finally {
                            // The record count grows only after a bulk call ends, so progress and
                            // any cancelled result count only batches whose bulk task has finished.
                            progressCallback.accept(Ints.saturatedCast(recordCount.addAndGet(indexingRequests.size()) * 100 / Math.max(estimatedRowCount, 1)));
                            indexingConcurrency.release();
                        }
                    });
                } catch (InterruptedException e) {
                    // The interrupt is rethrown unchecked. The finally block still shuts down both
                    // pools, and bulk tasks already submitted keep running.
                    throw new RuntimeException(e);
                }
            }

            final var bulkLatency = Stopwatch.createStarted();

            try {
                // If the wait is interrupted, the retrieval fails as an interrupted wait in the loop does.
                indexingConcurrency.acquire(inflightRequests); // acquires all permits so we have assurance that no bulk indexing runs
            } catch (InterruptedException e) {
                LOG.debug("Interrupted while waiting for remaining bulk index operations to return.");
                throw new RuntimeException(e);
            }

            LOG.debug("All bulk index task finished, waited {} for final requests", bulkLatency.stop().elapsed());

            // The record count includes every sent batch here, because all permits are held, so
            // the stored counts are final.
            if (recordCount.get() > 0) {
                updateCatalogRestoreHistory(streamId,
                        archiveIndexSet,
                        timeRangeFilterExpression.from(),
                        timeRangeFilterExpression.to(),
                        restoredAt,
                        recordCount.get() - indexFailures.get(),
                        indexFailures.get(),
                        false);
            }

            recalculateIndexRanges();

            progressCallback.accept(100);

            return Result.create(restoredAt, recordCount.get() - indexFailures.get(), filteredCount, indexFailures.get(), sw.stop().elapsed());
        } finally {
            // Runs on every exit, including errors. Shutting down the common pool has no effect,
            // so only a dedicated pool is actually stopped.
            forkJoinPool.shutdown();
            bulkExecutor.shutdown();
        }
    }

    /**
     * A convert thread setting of zero or below selects the JVM common pool. Any positive value
     * creates a new pool of that size, which the caller must shut down. Only the parallel path
     * calls this method.
     */
    private ForkJoinPool getForkJoinPool() {
        if (config.parallelRetrievalEnabled()) {
            if (config.retrievalConvertThreads() <= 0) {
                LOG.debug("Using common fork-join pool.");
                return ForkJoinPool.commonPool();
            }
            LOG.debug("Using dedicated fork-join pool with {} threads.", config.retrievalConvertThreads());
            return new ForkJoinPool(Ints.saturatedCast(config.retrievalConvertThreads()));
        }
        LOG.debug("Parallel retrieval disabled.");
        return ForkJoinPool.commonPool();
    }

    /**
     * An inner class so it can read config. It splits a batch into chunks of
     * retrievalConvertBatchSize records, converts the chunks in parallel, and joins the results
     * back in their original order.
     */
    private class ConvertRecordsTask extends RecursiveTask<List<Indexable>> {

        private final DataWarehouseReader dataWareHouseReader;
        private final List<org.apache.iceberg.data.Record> batch;

        public ConvertRecordsTask(DataWarehouseReader dataWareHouseReader, List<org.apache.iceberg.data.Record> batch) {
            this.dataWareHouseReader = dataWareHouseReader;
            this.batch = batch;
        }

        @Override
        protected List<Indexable> compute() {
            // The chunks are never larger than the threshold, so the split goes only one level
            // deep. For example, 1000 records with a convert batch size of 250 give four subtasks
            // that each convert directly.
            if (batch.size() > config.retrievalConvertBatchSize()) {
                var tasks = StreamSupport.stream(Iterables.partition(batch, Ints.saturatedCast(config.retrievalConvertBatchSize())).spliterator(), false)
                        .map(records -> new ConvertRecordsTask(dataWareHouseReader, records)).toList();

                LOG.trace("Forking {} tasks to convert records", tasks.size());
                // invokeAll returns the tasks in the order they were created, and flatMap keeps
                // that order, so the output matches the input record order.
                return invokeAll(tasks).stream()
                        .map(ForkJoinTask::join)
                        .flatMap(Collection::stream)
                        .toList();
            } else {
                LOG.trace("Task decomposed to {} records, converting to indexable", batch.size());
                return convert();
            }
        }

        private List<Indexable> convert() {
            return batch.stream()
                    .map(record -> {
                        try {
                            LOG.trace("Converting record {}", record);
                            return dataWareHouseReader.toIndexable(record);
                        } catch (IOException e) {
                            // The checked exception is wrapped because stream lambdas cannot throw
                            // it. It reaches the caller through join.
                            throw new RuntimeException(e);
                        }
                    })
                    .toList();
        }
    }

    /**
     * Builds one catalog restore entry that lists every index in restoreIndexMap under the archive
     * index set's id. The entry gets a fresh ObjectId as its operation id, and the partial flag
     * tells cancelled runs apart from finished ones.
     */
    private void updateCatalogRestoreHistory(String streamId,
                                             IndexSet archiveIndexSet,
                                             Instant from,
                                             Instant to,
                                             Instant restoredAt,
                                             long restoredDocuments,
                                             long indexFailures,
                                             boolean partiallyRestored) {
        final var restoredIndices = restoreIndexMap.keySet().stream()
                .map(idx -> new CatalogEntry.RestoreIndex(archiveIndexSet.getConfig().id(), idx))
                .toList();

        final var restoreOperation = new CatalogEntry.RestoreOperation(new ObjectId().toHexString(),
                restoredIndices,
                from,
                to,
                restoredAt,
                restoredDocuments,
                indexFailures,
                partiallyRestored);

        catalogService.addRestoreOperation(streamId, restoreOperation);
    }

    /**
     * Combines the stream id with the restore time in epoch milliseconds. For example, stream abc
     * at 1000 ms gives restored-archive-data-warehouse-abc_1000.
     */
    public static String restoreIndexName(String streamId, Instant restoreTime) {
        return "restored-archive-data-warehouse-%s_%s".formatted(streamId, restoreTime.toEpochMilli());
    }

    /**
     * Returns the cached wrapper if one exists. Otherwise it refuses to reuse an index that
     * already exists, creates the index, and waits until the index is healthy. The wrapper is
     * cached only after every step succeeds, so a failure leaves the map unchanged.
     */
    private ArchiveIndexSetWrapper ensureRestoreIndex(IndexSet archiveIndexSet, String targetIndexName) throws IOException {
        ArchiveIndexSetWrapper restoreIndexSet = restoreIndexMap.get(targetIndexName);

        if (restoreIndexSet != null) {
            return restoreIndexSet;
        }

        restoreIndexSet = new ArchiveIndexSetWrapper(archiveIndexSet, targetIndexName);
        if (indices.exists(targetIndexName)) {
            throw new IllegalArgumentException(f("Index <%s> already exists.", targetIndexName));
        }
        if (!indices.create(targetIndexName, restoreIndexSet)) {
            throw new IOException(f("Couldn't create index <%s>", targetIndexName));
        }

        // If recovery does not reach a healthy state, the retrieval fails with an IOException
        // before any document is sent.
        checkIfHealthy(indices.waitForRecovery(targetIndexName),
                (status) -> new IOException(f("Timed out waiting for index <%s> to be healthy!", targetIndexName))
        );

        if (!indices.isReopened(targetIndexName)) {
            indices.markIndexReopened(targetIndexName);
        }

        restoreIndexMap.put(targetIndexName, restoreIndexSet);

        return restoreIndexSet;
    }

    private void recalculateIndexRanges() {
        restoreIndexMap.keySet().forEach(this::recalculateIndexRange);
    }

    /**
     * The index is made read-only and refreshed before the range job is queued, so the range is
     * computed over all indexed documents and no further writes are accepted.
     */
    private void recalculateIndexRange(String targetIndexName) {
        indices.setReadOnly(targetIndexName);

        indices.refresh(targetIndexName);
        try {
            systemJobManager.submit(singleIndexRangeJobFactory.create(Set.of(), targetIndexName));
        } catch (SystemJobConcurrencyException e) {
            LOG.warn("Unable to trigger index range calculation for index: {}", targetIndexName, e);
        }
    }

    /**
     * Adds the number of errors reported in the bulk response to the shared failure counter. The
     * counter is atomic because the parallel path calls this method from several threads.
     */
    private void bulkIndex(List<IndexingRequest> indexingRequests, AtomicLong indexFailures) {
        indexFailures.addAndGet(messages.bulkIndexRequests(indexingRequests, false).errors().size());
    }

    /**
     * retrievedDocuments is the records counted minus the failures. filteredDocuments is zero on
     * both paths shown.
     */
    public record Result(Status status, Instant restoredAt, long retrievedDocuments, long filteredDocuments, long indexFailures, Duration duration) {
        public enum Status {
            COMPLETE,
            PARTIAL,
        }

        /**
         * Any indexing failure makes the status PARTIAL, otherwise COMPLETE. A cancelled run
         * builds its PARTIAL result directly instead of using this method.
         */
        public static Result create(Instant restoredAt, long restoredDocuments, long filteredDocuments, long indexFailures, Duration duration) {
            return new Result(indexFailures > 0 ? Status.PARTIAL : Status.COMPLETE,
                    restoredAt,
                    restoredDocuments,
                    filteredDocuments,
                    indexFailures,
                    duration);
        }
    }
}
