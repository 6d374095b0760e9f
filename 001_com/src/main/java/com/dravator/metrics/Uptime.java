/*
 * Reports milliseconds elapsed since this object was built, measured with System.nanoTime so
 * changes to the wall clock have no effect.
 */
package com.dravator.metrics;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Milliseconds since the registry was created.
 */
class Uptime extends Metric<Long> {
    private final long startNanos = System.nanoTime();

    Uptime() {
        super(MetricPath.create("uptime", Collections.emptyList()), DataType.LONG, Units.MILLISECONDS);
    }

    @Override
    public Long get() {
        // Conversion truncates: 1,999,999 ns elapsed gives 1 ms.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
    }

    @Override
    public CounterType counterType() {
        return CounterType.INCREMENTAL_VALUE;
    }
}
