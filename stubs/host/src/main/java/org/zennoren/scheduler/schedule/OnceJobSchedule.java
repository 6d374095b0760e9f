// Stand-in for the host's one-shot schedule.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Optional;

import org.joda.time.DateTime;

public record OnceJobSchedule() implements JobSchedule {
    public static final String TYPE_NAME = "once";

    @JsonCreator
    public static OnceJobSchedule create() {
        return new OnceJobSchedule();
    }

    @Override
    public Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime) {
        return Optional.empty();
    }
}
