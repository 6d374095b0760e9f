// Stand-in for the host's fixed-interval schedule.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public record IntervalJobSchedule(@JsonProperty("interval") long interval,
                                  @JsonProperty("unit") TimeUnit unit) implements JobSchedule {
    public static final String TYPE_NAME = "interval";

    @JsonCreator
    public IntervalJobSchedule {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The interval counts from the time of the run that just ended. */
    @Override
    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime) {
        return Optional.of(previousExecutionTime.plus(unit.toMillis(interval)));
    }

    public static class Builder {
        private long interval;
        private TimeUnit unit;

        public Builder interval(long interval) {
            this.interval = interval;
            return this;
        }

        public Builder unit(TimeUnit unit) {
            this.unit = unit;
            return this;
        }

        public IntervalJobSchedule build() {
            return new IntervalJobSchedule(interval, unit);
        }
    }
}
