package com.dravator.metrics;

import com.ibm.asyncutil.locks.AsyncLock;
import com.ibm.asyncutil.locks.AsyncReadWriteLock;
import com.ibm.asyncutil.locks.FairAsyncReadWriteLock;
import com.dravator.metrics.Metric.CounterType;
import com.dravator.metrics.Metric.DataType;
import com.dravator.metrics.Metric.MetricPath;
import com.dravator.metrics.Metric.Units;
import com.dravator.metrics.PerfCounter.ThreadingModel;
import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * An internal registry containing all active, non-finalized counters and
 * gauges.
 * The singleton instance is obtained via {@link #instance()}.
 * <p>
 * Counters (instances of {@link PerfCounter}) are chiefly identified by their
 * {@link Metric#path() path}; counters with equal paths are equivalent.
 * Gauges (instances of {@link Gauge}) are keyed by their full path as well.
 */
public class MetricsRegistry {
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    private static final MetricsRegistry INSTANCE = new MetricsRegistry();

    /**
     * Gets the singleton instance.
     * If this method is called multiple times during the life of the program, the
     * same instance will be returned every time.
     * 
     * @return the singleton instance
     */
    public static MetricsRegistry instance() {
        return INSTANCE;
    }

    /**
     * Both maps are keyed by the full path string, matching MetricPath equality.
     */
    private final Map<String, PerfCounter> m_counters = new ConcurrentHashMap<>();
    private final Map<String, Gauge> m_gauges = new ConcurrentHashMap<>();
    private final Uptime m_uptime = new Uptime();

    /**
     * When this set is non-empty, removeIf waits for a write lock on every lock it holds. Its keys
     * are weak, so a lock that its holder has dropped leaves the set.
     */
    private final Set<AsyncReadWriteLock> deferredEvictors = Collections.newSetFromMap(new MapMaker().weakKeys().makeMap());

    /** Constructs the singleton. */
    MetricsRegistry() {
    }

    /**
     * Gets the counter with the specified path if it exists, or creates a new
     * counter with that path otherwise.
     *
     * @param path
     *            the path for the metric in its full-path form
     * @param threadingModel
     *            threading model to use for the counter
     * @param dataType
     *            data type for the counter
     * @param counterType
     *            counter type for the counter
     * @param units
     *            units for values of the counter
     * @return the counter
     */
    public PerfCounter getCounter(final MetricPath path, final ThreadingModel threadingModel,
            final DataType dataType, final CounterType counterType, final Units units) {
        // computeIfAbsent creates at most one counter per full path, even under concurrent calls.
        // The threading model, types and units apply only on first creation; later calls get the
        // existing counter unchanged.
        return m_counters.computeIfAbsent(path.fullPath(), ign -> {
            LOGGER.fine(() -> String.format("Creating %s %s counter with path %s", dataType, counterType, path));
            switch(dataType) {
                case LONG:
                    return PerfCounter.longCounter(path, threadingModel, dataType, counterType, units);
                default:
                    throw new IllegalStateException();
            }
        });
    }

    /**
     * Creates and registers a lock that defers removals from this registry.
     * Removal requests made while any such lock is held will not block; they are
     * performed once the write lock of every registered lock has been acquired.
     * The lock stays registered while its holder keeps a reference to it.
     * 
     * @return a lock that defers removals while held
     */
    public FairAsyncReadWriteLock deferEvictions() {
        // Holders take read locks on the returned lock. Removals then wait on its write lock until
        // those readers release.
        FairAsyncReadWriteLock lock = new FairAsyncReadWriteLock();
        deferredEvictors.add(lock);
        return lock;
    }

    /**
     * Registers a new gauge.
     * A gauge with the same full path as an already registered one replaces it.
     *
     * @param gauge
     *            the gauge to register
     */
    public void registerGauge(final Gauge gauge) {
        m_gauges.put(gauge.path().fullPath(), gauge);
    }

    /**
     * Removes the gauge registered under the specified gauge's path.
     *
     * @param gauge
     *            the gauge to remove
     * @return whether a gauge was removed.
     *         <code>false</code> indicates that no gauge was registered
     *         under that path.
     */
    public boolean removeGauge(final Gauge gauge) {
        // The gauge is removed by path, so this removes whichever gauge currently holds that path,
        // not necessarily the given instance.
        return m_gauges.remove(gauge.path().fullPath()) != null;
    }

    /**
     * Streams all metrics of all types.
     *
     * @return a stream containing all registered metrics
     */
    public Stream<Metric<?>> stream() {
        // The uptime metric is streamed but never stored in either map, so removeIf and clear
        // never remove it.
        return Stream.concat(m_gauges.values().stream(), Stream.concat(Stream.of(m_uptime), m_counters.values().stream()));
    }

    /**
     * Finds metrics that satisfy a condition.
     *
     * @param predicate the predicate to use when finding metrics
     * @param collector the collector to use
     * @return the result of collecting all registered metrics that satisfy the given predicate
     * @see #stream() 
     */
    public <R, A> R find(final Predicate<Metric<?>> predicate, final Collector<Metric<?>, A, R> collector) {
        return stream().filter(predicate).collect(collector);
    }

    /**
     * Finds a metric at the specified path, if it exists.
     *
     * @param path the path of the metric to find
     * @return an optional that may be filled with a metric with the given path
     */
    public Optional<Metric<?>> find(final MetricPath path) {
        return stream().filter(m -> m.path().equals(path)).findAny();
    }

    /**
     * Removes all {@link #instance() registered} metrics for which the given predicate returns <code>true</code>.
     * Note that this method will return immediately, and removal will be completed after all issued {@link #deferEvictions() deferred eviction locks} have been released.
     * @param predicate the predicate to use when determining which metrics to remove
     */
    public void removeIf(final Predicate<Metric<?>> predicate) {
        // With no deferral locks registered, removal finishes before this method returns.
        if(deferredEvictors.isEmpty()) {
            m_counters.values().removeIf(predicate);
            m_gauges.values().removeIf(predicate);
            return;
        }
        // Each write lock is used only as a barrier. Its future completes once earlier read
        // holders release, and the lock is dropped at once. The set is copied first: its own stream
        // counts collected keys that its iteration skips.
        final var lockTokens =
                List.copyOf(deferredEvictors).stream()
                        .map(AsyncReadWriteLock::acquireWriteLock)
                        .map(stage -> stage.thenAccept(AsyncLock.LockToken::close)) // about-to-be-acquired locks should release immediately
                        .map(CompletionStage::toCompletableFuture)
                        .toArray(CompletableFuture[]::new);
        // whenComplete also runs if any acquisition failed. It runs on whichever thread completes
        // the last future, or in the caller if all are already complete, so the predicate must
        // tolerate running later on another thread.
        CompletableFuture.allOf(lockTokens).whenComplete((ign, ex) -> {
            m_counters.values().removeIf(predicate);
            m_gauges.values().removeIf(predicate);
        });
    }

    /**
     * Removes all {@link #instance() registered} metrics having the specified base path.
     * @param basePath the base path, compared case-sensitively
     */
    public void removeMetricsByBase(final String basePath) {
        removeIf(m -> {
            if(m.path().basePath().equals(basePath)) {
                // The predicate logs once for each metric it removes, and that logging may happen
                // on the thread that performs a deferred removal.
                LOGGER.fine(String.format("Removed %s counter with path %s", m.dataType(), m.path()));
                return true;
            } else {
                return false;
            }
        });
    }

    /**
     * Removes all registered metrics from this registry.
     */
    public void clear() {
        // The count is read before clearing and covers counters only. Concurrent additions make it
        // approximate. Unlike removeIf, clear ignores deferral locks.
        int approxRemoved = m_counters.size();
        m_counters.clear();
        m_gauges.clear();
        LOGGER.fine(String.format("Purged %d counters", approxRemoved));
    }
}
