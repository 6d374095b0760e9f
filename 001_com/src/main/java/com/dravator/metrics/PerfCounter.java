package com.dravator.metrics;

import java.util.Collections;

/**
 * A performance counter for a particular measure that produces a numeric value.
 * Some counters only grow, such as the number of rows received, while others
 * may also decrease.
 */
public abstract class PerfCounter extends Metric<Number> {
    /**
     * Hints at the kind of contention this counter will receive, which is used to
     * choose one of various implementations for the counter.
     */
    public static enum ThreadingModel {
        /**
         * Events that update this metric only occur from a single thread at a time.
         */
        NO_CONTENTION,
        /**
         * Events that update this metric can occur from one or more threads, with
         * only occasional concurrency.
         */
        LOW_CONTENTION,
        /**
         * Events that update this metric can occur from many concurrent threads.
         */
        HIGH_CONTENTION
    }

    /**
     * A shared counter that discards every update and always reads 0. It is never placed in the
     * registry.
     */
    public static PerfCounter dummy() {
        return DUMMY_COUNTER;
    }

    /**
     * NO_CONTENTION and LOW_CONTENTION get the same implementation; only HIGH_CONTENTION differs.
     * The dataType argument is only stored, since this always builds a long counter.
     */
    public static PerfCounter longCounter(final MetricPath path, final ThreadingModel threadingModel, final DataType dataType, final CounterType counterType, final Units units) {
        switch(threadingModel) {
            case NO_CONTENTION:
                return new AtomicLongFieldUpdaterCounter(path, dataType, counterType, units);
            case LOW_CONTENTION:
                return new AtomicLongFieldUpdaterCounter(path, dataType, counterType, units);
            case HIGH_CONTENTION:
                return new LongAdderCounter(path, dataType, counterType, units);
            default:
                throw new IllegalStateException();
        }
    }

    private final CounterType m_counterType;

    PerfCounter(final MetricPath path, final DataType dataType, final CounterType counterType, final Units units) {
        super(path, dataType, units);
        m_counterType = counterType;
    }

    @Override
    public final CounterType counterType() {
        return m_counterType;
    }

    public abstract void setValue(final long value);

    public abstract void incValue(final long delta);

    /**
     * Negation wraps for Long.MIN_VALUE, so decValue(Long.MIN_VALUE) adds Long.MIN_VALUE.
     */
    public void decValue(final long delta) {
        this.incValue(-delta);
    }

    private final static PerfCounter DUMMY_COUNTER = new DummyCounter();

    private static class DummyCounter extends PerfCounter {
        DummyCounter() {
            // The full path is "dummy", because the tag list is empty.
            super(MetricPath.create("dummy", Collections.emptyList()), DataType.LONG, CounterType.INSTANTANEOUS_VALUE, Units.UNITLESS);
        }

        @Override
        public Number get() {
            return 0L;
        }

        @Override
        public void setValue(final long value) { /* ignore */ }

        @Override
        public void incValue(final long delta) { /* ignore */ }
    }
}
