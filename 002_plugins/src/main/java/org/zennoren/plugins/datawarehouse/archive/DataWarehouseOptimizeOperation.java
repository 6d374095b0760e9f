/*
 * Runs the two Iceberg maintenance actions for a single table through an IcebergActionRunner,
 * adapting the scheduler's job context to it. Each method builds an action context from three
 * callbacks: a cancellation check, a setter for the total work count, and a reporter for finished
 * units. The reporter turns the finished units into a percentage for ctx.updateProgress. When the
 * runner reports no total, the method sets progress to 100 itself.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Suppliers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergActionRunner;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableLoader;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.iceberg.actions.DefaultIcebergActionContext;
import org.zennoren.scheduler.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseOptimizeOperation {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeOperation.class);

    /**
     * A runner is fetched from the provider on each call rather than held in a field.
     */
    private final Provider<IcebergActionRunner> actionRunnerProvider;

    @Inject
    public DataWarehouseOptimizeOperation(Provider<IcebergActionRunner> actionRunnerProvider) {
        this.actionRunnerProvider = actionRunnerProvider;
    }

    public void compactDataFiles(JobExecutionContext ctx,
                                 Table table,
                                 long targetFileSizeBytes) {
        final var actionRunner = this.actionRunnerProvider.get();
        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);

        // The cancellation answer is memoized for one second, so frequent polls by the runner
        // reuse it. For progress, a total of 40 with done reaching 10 gives floor(10/40*100) = 25.
        final var actionContext = new DefaultIcebergActionContext(
            Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
            total::set,
            num -> ctx.updateProgress((int) Math.floor(((float) done.addAndGet(num) / total.get()) * 100))
        );

        // Only data from the epoch up to the start of the previous UTC hour is compacted, so at
        // least the most recent hour is left untouched.
        final var filter = TimeRangeFilterExpression.of(
            Instant.ofEpochMilli(0),
            toPreviousHour(Instant.now()),
            true,
            false
        );

        LOG.info("Starting data files compaction for table <{}> (filter: {})", table.name(), filter);

        actionRunner.runCompactDataFiles(table, filter.toExpression(), targetFileSizeBytes, actionContext);

        // total stays 0 when the runner never reports a count, which is logged as nothing to
        // compact.
        if (total.get() > 0) {
            LOG.info("Finished compaction of <{}> data files for table <{}>", total.get(), table.name());
        } else {
            LOG.info("No files to compact for table <{}>", table.name());
            ctx.updateProgress(100);
        }
    }

    @VisibleForTesting
    Instant toPreviousHour(Instant instant) {
        return instant.atZone(ZoneOffset.UTC)
                .withMinute(0)
                .withSecond(0)
                .withNano(0)
                .minusHours(1)
                .toInstant();
    }

    public void expireSnapshots(JobExecutionContext ctx,
                                IcebergTableLoader tableLoader,
                                TableIdentifier tableId,
                                Duration expireOlderThan,
                                int retainLast) {
        final var actionRunner = this.actionRunnerProvider.get();
        final var total = new AtomicLong(0);
        final var done = new AtomicLong(0);

        final var actionContext = new DefaultIcebergActionContext(
                Suppliers.memoizeWithExpiration(() -> ctx.isShuttingDown() || ctx.isCancelled(), Duration.ofSeconds(1)),
                total::set,
                num -> {
                    final var newDone = done.addAndGet(num);

                    // Update progress for each 10% step
                    if (total.get() > 0) {
                        // Progress is reported only when the running count hits a multiple of a
                        // tenth of the total, or at the end. A total of 25 gives a chunk of 2, so
                        // updates come at 2, 4, ... and 25; totals under 10 report on every step.
                        final var chunkSize = Math.max(total.get() / 10, 1);
                        if (newDone % chunkSize == 0 || newDone >= total.get()) {
                            ctx.updateProgress((int) Math.floor(((float) newDone / total.get()) * 100));
                        }
                    }
                }
        );

        LOG.info("Starting snapshot expiration for table <{}>", tableId);

        final var sw = Stopwatch.createStarted();

        // The cutoff instant is computed once, as the current time minus expireOlderThan;
        // retainLast is passed to the runner unchanged.
        actionRunner.runExpireSnapshots(tableLoader, tableId, Instant.now().minus(expireOlderThan), retainLast, actionContext);

        if (total.get() > 0) {
            LOG.info("Finished expiration of <{}> snapshot(s) for table <{}> in {}", total.get(), tableId, sw.stop());
        } else {
            LOG.info("No snapshots to expire for table <{}>", tableId);
            ctx.updateProgress(100);
            sw.stop();
        }
    }
}
