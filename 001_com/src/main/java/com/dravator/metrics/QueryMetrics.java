/*
 * Creates or reuses thirteen long counters for one query through the registry singleton, each
 * tagged with the query id and the value of XGConnection.sessionID. It also registers four gauges:
 * elapsed time and start time, both computed from one start timestamp, and first and last byte
 * times read from volatile fields. Because getCounter keys on the full path, a second instance
 * built for the same query id and session shares the same counter objects. Its gauges, however,
 * are new objects that replace the earlier ones at equal paths. removeAll undoes the registration:
 * counter removal goes through removeIf and may be deferred, while gauges are removed at once.
 */
package com.dravator.metrics;

import com.dravator.jdbc.XGConnection;
import com.dravator.metrics.Metric.CounterType;
import com.dravator.metrics.Metric.DataType;
import com.dravator.metrics.Metric.MetricPath;
import com.dravator.metrics.Metric.NamedTag;
import com.dravator.metrics.Metric.Tag;
import com.dravator.metrics.Metric.Units;
import com.dravator.metrics.PerfCounter.ThreadingModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class containing each of the metrics (aka perfCounters) for a given query.
 */
public class QueryMetrics {
    /**
     * Sentinel held by firstByteTime and lastByteTime until they are assigned; their gauges report
     * -1 until then.
     */
    final static long UNSET = -1;

    public final PerfCounter fetchQueueDepth;
    public final PerfCounter rowsRecv;
    public final PerfCounter rowsPending;
    public final PerfCounter bytesRecv;
    public final PerfCounter fetchRequests;
    public final PerfCounter fetchRTT;
    public final PerfCounter rowBatchesRecv;
    public final PerfCounter rowBlobsRecv;
    public final PerfCounter rowBatchBytesRecv;
    public final PerfCounter rowBatchDeserMs;
    public final PerfCounter pingResponses;
    public final PerfCounter cursorPosition;
    public final PerfCounter cursorWaitTime;

    // Not technically of type PerfCounter but basically the same thing
    private final List<Gauge> gauges;

    /**
     * Volatile so the gauge suppliers, read from any thread, see the latest write. These fields
     * are public and are not written inside this class.
     */
    public volatile long firstByteTime = UNSET;
    public volatile long lastByteTime = UNSET;

    /**
     * queryId must not be null, since NamedTag.of with a String rejects null ids.
     */
    public QueryMetrics(String queryId) {
        // If a counter already exists at this full path, it is returned as is, and the threading
        // model, counter type and units given here are ignored. LOW_CONTENTION yields an
        // AtomicLongFieldUpdaterCounter via PerfCounter.longCounter.
        fetchQueueDepth = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.fetchQueueDepth", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INSTANTANEOUS_VALUE,
            Units.UNITLESS
        );
        bytesRecv = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.bytesRecv", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowsRecv = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowsRecv", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowsPending = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowsPending", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INSTANTANEOUS_VALUE,
            Units.UNITLESS
        );
        fetchRequests = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.fetchRequests", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        // Marked MILLISECONDS and INCREMENTAL_VALUE; the counter itself stores only a long, so the
        // unit is metadata for readers of the registry.
        fetchRTT = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.fetchRTT", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.MILLISECONDS
        );
        pingResponses = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.pingResponses", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowBatchesRecv = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowBatchesRecv", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowBlobsRecv = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowBlobsRecv", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowBatchBytesRecv = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowBatchBytesRecv", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        rowBatchDeserMs = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.rowBatchDeserMs", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.LOW_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.MILLISECONDS
        );
        // NO_CONTENTION maps to the same AtomicLongFieldUpdaterCounter implementation as
        // LOW_CONTENTION in longCounter, so only the hint differs.
        cursorPosition = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.cursorPosition", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.NO_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );
        cursorWaitTime = MetricsRegistry.instance().getCounter(
            MetricPath.create("query.cursorWaitTime", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            ThreadingModel.NO_CONTENTION,
            DataType.LONG,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        );

        gauges = new ArrayList<Gauge>();
        // Read once and captured by both time gauges. For example, a start of 1000 read back at
        // 1750 makes timeElapsed report 750, while startTime keeps reporting 1000.
        long startTime = System.currentTimeMillis();
        gauges.add(new Gauge(
            MetricPath.create("query.timeElapsed", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            () -> System.currentTimeMillis() - startTime,
            CounterType.INCREMENTAL_VALUE,
            Units.MILLISECONDS
        ));
        gauges.add(new Gauge(
            MetricPath.create("query.startTime", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            () -> startTime,
            CounterType.INCREMENTAL_VALUE,
            Units.UNITLESS
        ));
        // The supplier reads the field on each get, not when the gauge is built, so the gauge
        // follows later assignments.
        gauges.add(new Gauge(
            MetricPath.create("query.firstByteTime", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            () -> firstByteTime,
            CounterType.INSTANTANEOUS_VALUE,
            Units.UNITLESS
        ));
        gauges.add(new Gauge(
            MetricPath.create("query.lastByteTime", Arrays.asList(
                NamedTag.of(Tag.QUERY_ID, queryId),
                NamedTag.of(Tag.CLIENT_SESSION_ID, XGConnection.sessionID)
            )),
            () -> lastByteTime,
            CounterType.INSTANTANEOUS_VALUE,
            Units.UNITLESS
        ));
        // Gauges are registered only after the list is built; registerGauge replaces any gauge
        // already at the same full path.
        gauges.forEach(MetricsRegistry.instance()::registerGauge);
    }

    public long getRowsRecovered() {
        // get() returns a Number, and the cast to Long throws ClassCastException if the counter
        // hands back any other Number subtype.
        return (Long) this.rowsRecv.get();
    }

    public long getBytesRecovered() {
        return (Long) this.bytesRecv.get();
    }

    public long getFirstByteTimestamp() {
        return firstByteTime;
    }

    public long getLastByteTimestamp() {
        return lastByteTime;
    }

    /*
     * Unregister all counters and gauges of this query from the registry
     */
    public void removeAll() {
        // The set holds the counter objects themselves. Since getCounter shares one instance per
        // full path, another instance for the same query id and session loses these counters too.
        final Set<Metric<?>> all = new HashSet<>();
        all.add(this.fetchQueueDepth);
        all.add(this.rowsRecv);
        all.add(this.rowsPending);
        all.add(this.bytesRecv);
        all.add(this.fetchRequests);
        all.add(this.fetchRTT);
        all.add(this.pingResponses);
        all.add(this.rowBatchesRecv);
        all.add(this.rowBlobsRecv);
        all.add(this.rowBatchBytesRecv);
        all.add(this.rowBatchDeserMs);
        all.add(this.cursorPosition);
        all.add(this.cursorWaitTime);
 
        // removeIf may return before anything is removed when deferred eviction locks exist. The
        // gauges on the next line go at once, so for a while the counters can outlive the gauges.
        // The predicate also sees gauges, but only the listed counters are in the set.
        MetricsRegistry.instance().removeIf(all::contains);

        // removeGauge removes by full path, so it drops whatever gauge is currently registered at
        // that path, including one put there by a later instance with the same tags.
        gauges.forEach(MetricsRegistry.instance()::removeGauge);
    }
}
