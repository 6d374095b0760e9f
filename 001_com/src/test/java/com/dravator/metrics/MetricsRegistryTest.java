/*
 * Exercises the shared metrics registry in three areas. The first is per-query counters that are
 * registered, shared between instances and removed. The second is counters of every threading
 * model. The third is removals held back by eviction-deferring read-write locks, including locks
 * that are dropped and collected. Because one registry instance serves every test, each test works
 * under its own query id or path prefix and removes what it added.
 */
package com.dravator.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.asyncutil.locks.AsyncReadWriteLock;
import com.ibm.asyncutil.locks.FairAsyncReadWriteLock;
import com.dravator.metrics.Metric.CounterType;
import com.dravator.metrics.Metric.DataType;
import com.dravator.metrics.Metric.MetricPath;
import com.dravator.metrics.Metric.NamedTag;
import com.dravator.metrics.Metric.Tag;
import com.dravator.metrics.Metric.Units;
import com.dravator.metrics.PerfCounter.ThreadingModel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MetricsRegistryTest {
    private final MetricsRegistry registry = MetricsRegistry.instance();

    private List<String> pathsTagged(final String id) {
        // Collects the base path of every metric tagged with the given query id.
        return registry.find(m -> m.path().tags().contains(NamedTag.of(Tag.QUERY_ID, id)),
                Collectors.mapping(m -> m.path().basePath(), Collectors.toList()));
    }

    @Test
    void queryMetricsAreRegisteredSharedAndRemoved() {
        final QueryMetrics first = new QueryMetrics("q-remove");
        first.rowsRecv.incValue(3);
        // A second instance for the same query gets the same counters.
        new QueryMetrics("q-remove").rowsRecv.incValue(2);
        assertEquals(5L, first.getRowsRecovered());
        // 17 is the number of metrics one query id registers.
        assertEquals(17, pathsTagged("q-remove").size());
        assertTrue(registry.find(first.rowsRecv.path()).isPresent());

        first.removeAll();
        assertEquals(List.of(), pathsTagged("q-remove"));
    }

    @Test
    void countersOfEveryThreadingModelCount() {
        for (final ThreadingModel model : ThreadingModel.values()) {
            final PerfCounter c = registry.getCounter(MetricPath.create("test.count." + model, List.of()), model,
                    DataType.LONG, CounterType.INCREMENTAL_VALUE, Units.UNITLESS);
            c.setValue(10);
            c.incValue(5);
            c.decValue(3);
            // 10 + 5 - 3 = 12, whatever threading model backs the counter.
            assertEquals(12L, c.get());
        }
        // Removes every per-model counter by prefix, so the registry keeps no test counters
        // afterwards.
        registry.removeIf(m -> m.path().basePath().startsWith("test.count."));
        assertFalse(registry.find(MetricPath.create("test.count.NO_CONTENTION", List.of())).isPresent());
    }

    @Test
    void removalByBasePathWaitsForDeferringLocks() {
        final QueryMetrics q = new QueryMetrics("q-deferred");
        final MetricPath rows = q.rowsRecv.path();
        final FairAsyncReadWriteLock lock = registry.deferEvictions();
        // A read lock from deferEvictions holds back removal, so the base-path removal below is
        // left pending while the lock is held.
        final AsyncReadWriteLock.ReadLockToken reader = lock.acquireReadLock().toCompletableFuture().join();

        registry.removeMetricsByBase("query.rowsRecv");
        assertTrue(registry.find(rows).isPresent());

        // Releasing the only reader lets the pending removal run, and it has finished by the time
        // the next find looks.
        reader.releaseLock();
        assertFalse(registry.find(rows).isPresent());
        // Only that base path went.
        assertTrue(registry.find(q.bytesRecv.path()).isPresent());
        q.removeAll();
    }

    @Test
    void removalGoesOnAfterDroppedLocksAreCollected() throws InterruptedException {
        final QueryMetrics q = new QueryMetrics("q-collected");
        // Two locks are taken and dropped without being released. The loop runs collection, up to
        // 100 tries of 20 ms, until both weak references clear.
        final List<WeakReference<Object>> dropped =
                List.of(new WeakReference<>(registry.deferEvictions()), new WeakReference<>(registry.deferEvictions()));
        for (int i = 0; i < 100 && dropped.stream().anyMatch(ref -> ref.get() != null); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(dropped.stream().allMatch(ref -> ref.get() == null));

        // Removal still finishes after the unreleased locks are collected, so a lost lock does not
        // block evictions.
        q.removeAll();
        assertEquals(List.of(), pathsTagged("q-collected"));
    }
}
