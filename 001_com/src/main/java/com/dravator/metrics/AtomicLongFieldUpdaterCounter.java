/*
 * Keeps a long counter in a volatile field that a single static AtomicLongFieldUpdater updates, so
 * no instance needs its own atomic object. setValue and incValue are atomic, and get reads the
 * latest volatile write.
 */
package com.dravator.metrics;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * A long counter on a volatile field, for counters updated from one or a few threads.
 */
class AtomicLongFieldUpdaterCounter extends PerfCounter {
    /**
     * Bound by reflection to the field named "value", which must stay a volatile long in this
     * class or newUpdater fails when the class initializes.
     */
    private static final AtomicLongFieldUpdater<AtomicLongFieldUpdaterCounter> VALUE =
            AtomicLongFieldUpdater.newUpdater(AtomicLongFieldUpdaterCounter.class, "value");

    private volatile long value;

    AtomicLongFieldUpdaterCounter(final MetricPath path, final DataType dataType, final CounterType counterType,
            final Units units) {
        super(path, dataType, counterType, units);
    }

    @Override
    public Long get() {
        return value;
    }

    @Override
    public void setValue(final long value) {
        VALUE.set(this, value);
    }

    @Override
    public void incValue(final long delta) {
        VALUE.addAndGet(this, delta);
    }
}
