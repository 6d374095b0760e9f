/*
 * Builds a fixed set of gauges describing this command-line process and publishes them to the
 * shared metrics registry. Every gauge is tagged with the session id passed to the constructor and
 * reads its value through a supplier, so values are taken when the registry samples them, not when
 * they are created. The constructor only fills the private list; registerAll adds those gauges and
 * the connection pool gauges to the registry, and removeAll takes both sets out again. The list
 * never changes after construction.
 */
package com.dravator.cli;

import com.dravator.jdbc.XGConnection;
import com.dravator.metrics.Gauge;
import com.dravator.metrics.Metric.CounterType;
import com.dravator.metrics.Metric.MetricPath;
import com.dravator.metrics.Metric.NamedTag;
import com.dravator.metrics.Metric.Tag;
import com.dravator.metrics.Metric.Units;
import com.dravator.metrics.MetricsRegistry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.LongSupplier;

public class CLIMetrics {
    private static final MemoryMXBean MEMORY_BEAN = ManagementFactory.getMemoryMXBean();
    private static final List<GarbageCollectorMXBean> GC_BEANS = ManagementFactory.getGarbageCollectorMXBeans();

    private final List<Gauge> gauges = new ArrayList<Gauge>();

    CLIMetrics(String sessionId, LongSupplier connectionCreatedAt) {
        // The process id is looked up once, and the lambda returns that captured number on every
        // sample.
        final long pid = getPID();
        gauges.add(new Gauge(MetricPath.create("cli.pid", Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> pid, CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        // The caller's supplier is read on each sample, so the creation time can change after this
        // object is built.
        gauges.add(new Gauge(MetricPath.create("cli.connection.createdAt",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), connectionCreatedAt, CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        gauges.add(new Gauge(MetricPath.create("cli.memory.heap.max",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getHeapMemoryUsage().getMax(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        gauges.add(new Gauge(MetricPath.create("cli.memory.heap.used",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getHeapMemoryUsage().getUsed(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        gauges.add(new Gauge(MetricPath.create("cli.memory.heap.committed",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getHeapMemoryUsage().getCommitted(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        gauges.add(new Gauge(MetricPath.create("cli.memory.heap.init",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getHeapMemoryUsage().getInit(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        // These two gauges report the memory bean's non-heap usage.
        gauges.add(new Gauge(MetricPath.create("cli.memory.direct.max",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getNonHeapMemoryUsage().getMax(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        gauges.add(new Gauge(MetricPath.create("cli.memory.direct.used",
                    Arrays.asList(NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), () -> MEMORY_BEAN.getNonHeapMemoryUsage().getUsed(), CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS));
        // Each collector bean adds two gauges with the same session tag plus an id tag. Spaces in
        // the collector name become underscores, so "G1 Young Generation" is tagged
        // "G1_Young_Generation". Both values are cumulative totals, hence the incremental counter
        // type.
        for (GarbageCollectorMXBean bean : GC_BEANS) {
            gauges.add(new Gauge(MetricPath.create("cli.gc.collectionCount",
                        Arrays.asList(NamedTag.of(Tag.ID, bean.getName().replace(" " , "_")),
                                      NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), bean::getCollectionCount, CounterType.INCREMENTAL_VALUE, Units.UNITLESS));
            gauges.add(new Gauge(MetricPath.create("cli.gc.collectionTime",
                        Arrays.asList(NamedTag.of(Tag.ID, bean.getName().replace(" " , "_")),
                                      NamedTag.of(Tag.CLIENT_SESSION_ID, sessionId))), bean::getCollectionTime, CounterType.INCREMENTAL_VALUE, Units.MILLISECONDS));
        }
    }

    /**
     * Takes the text before the first '@' in the runtime name and parses it. For "12345@host" this
     * gives 12345. A name without '@' is parsed whole, and any text that is not a number yields
     * -1.
     */
    public static long getPID() {
        final RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        final String pid = bean.getName().split("@")[0];
        try {
            return Long.parseLong(pid);
        }
        catch (NumberFormatException e) {
            return -1L;
        }
    }

    /**
     * The pool gauges are fetched from XGConnection at each call rather than kept in this object.
     */
    public void registerAll() {
        gauges.forEach(MetricsRegistry.instance()::registerGauge);
        XGConnection.getConnectionPoolGauges().forEach(MetricsRegistry.instance()::registerGauge);
    }

    public void removeAll() {
        gauges.forEach(MetricsRegistry.instance()::removeGauge);
        XGConnection.getConnectionPoolGauges().forEach(MetricsRegistry.instance()::removeGauge);
    }
}
