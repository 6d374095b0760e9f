// Stand-in for the host's result of one job run: the trigger's next time, new data or final status.
package org.zennoren.scheduler;

import java.util.Optional;

import org.joda.time.DateTime;

public record JobTriggerUpdate(Optional<DateTime> nextTime, Optional<JobTriggerData> data, Optional<JobTriggerStatus> status) {

    public static JobTriggerUpdate withNextTime(DateTime nextTime) {
        return new JobTriggerUpdate(Optional.of(nextTime), Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withoutNextTime() {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.empty());
    }

    public static JobTriggerUpdate withError(JobTriggerDto trigger) {
        return withStatusAndNoNextTime(JobTriggerStatus.ERROR);
    }

    public static JobTriggerUpdate withStatusAndNoNextTime(JobTriggerStatus status) {
        return new JobTriggerUpdate(Optional.empty(), Optional.empty(), Optional.of(status));
    }
}
