package com.dravator.metrics;

import java.util.function.LongSupplier;

/**
 * A metric whose value is read from a supplier each time it is sampled.
 */
public class Gauge extends Metric<Long> {
    private final LongSupplier supplier;
    private final CounterType counterType;

    public Gauge(final MetricPath path, final LongSupplier supplier, final CounterType counterType, final Units units) {
        super(path, DataType.LONG, units);
        this.supplier = supplier;
        this.counterType = counterType;
    }

    @Override
    public Long get() {
        return supplier.getAsLong();
    }

    @Override
    public CounterType counterType() {
        return counterType;
    }
}
