/*
 * Creates the counters that one extract updates as it writes rows, files and bytes and uploads S3
 * parts. It also holds a gauge of the time since the instance was built. Every counter comes from
 * the same helper, so all are untagged long counters.
 */
package com.dravator.cli.extract;

import com.dravator.metrics.Gauge;
import com.dravator.metrics.Metric.CounterType;
import com.dravator.metrics.Metric.DataType;
import com.dravator.metrics.Metric.MetricPath;
import com.dravator.metrics.Metric.Units;
import com.dravator.metrics.PerfCounter;
import com.dravator.metrics.PerfCounter.ThreadingModel;

import java.util.Collections;

/**
 * Counters of one extract: rows, files, bytes and S3 part uploads.
 */
public class ExtractMetrics {
    public final PerfCounter rowsWritten = counter("extract.rowsWritten", CounterType.INCREMENTAL_VALUE, Units.UNITLESS);
    /**
     * Instantaneous, unlike the incremental counters around it, so it holds a current level rather
     * than a running total; mpuPartsOpen works the same way.
     */
    public final PerfCounter filesOpen = counter("extract.filesOpen", CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS);
    public final PerfCounter filesWritten = counter("extract.filesWritten", CounterType.INCREMENTAL_VALUE, Units.UNITLESS);
    /**
     * The byte-counting stream of each open file raises this on every write call, by the length
     * written.
     */
    public final PerfCounter bytesWritten = counter("extract.bytesWritten", CounterType.INCREMENTAL_VALUE, Units.BYTES);
    public final PerfCounter mpuPartsOpen = counter("extract.mpuPartsOpen", CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS);
    public final PerfCounter mpuPartsUploaded = counter("extract.mpuPartsUploaded", CounterType.INCREMENTAL_VALUE, Units.UNITLESS);
    public final PerfCounter mpuRTT = counter("extract.mpuRTT", CounterType.INCREMENTAL_VALUE, Units.MILLISECONDS);
    public final Gauge timeElapsed;

    public ExtractMetrics() {
        // Captured once and subtracted on every read of the gauge: read 2500 ms after
        // construction, it gives 2500.
        final long start = System.currentTimeMillis();
        timeElapsed = new Gauge(MetricPath.create("extract.timeElapsed", Collections.emptyList()),
                () -> System.currentTimeMillis() - start, CounterType.INCREMENTAL_VALUE, Units.MILLISECONDS);
    }

    private static PerfCounter counter(final String path, final CounterType type, final Units units) {
        // Every counter made here uses the LOW_CONTENTION threading model and the LONG data type.
        return PerfCounter.longCounter(MetricPath.create(path, Collections.emptyList()), ThreadingModel.LOW_CONTENTION,
                DataType.LONG, type, units);
    }

    /**
     * Files are written uncompressed, so the bytes before and after compression are the same.
     */
    public long getUncompressedBytesWritten() {
        return bytesWritten.get().longValue();
    }

    public long getCompressedBytesWritten() {
        // Returns the same counter as the uncompressed figure, so 4096 bytes written gives 4096
        // from both methods.
        return bytesWritten.get().longValue();
    }
}
