/*
 * Spreads increments across LongAdder cells so concurrent updaters contend less, and get adds up
 * the cells.
 */
package com.dravator.metrics;

import java.util.concurrent.atomic.LongAdder;

/**
 * A long counter for many concurrent updaters.
 */
class LongAdderCounter extends PerfCounter {
    private final LongAdder value = new LongAdder();

    LongAdderCounter(final MetricPath path, final DataType dataType, final CounterType counterType, final Units units) {
        super(path, dataType, counterType, units);
    }

    @Override
    public Long get() {
        return value.sum();
    }

    @Override
    public void setValue(final long value) {
        // Reset and add are two separate steps: a get between them reads 0, and an increment made
        // between them is kept.
        this.value.reset();
        this.value.add(value);
    }

    @Override
    public void incValue(final long delta) {
        value.add(delta);
    }
}
