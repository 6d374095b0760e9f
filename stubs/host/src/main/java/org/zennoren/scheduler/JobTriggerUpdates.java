// Stand-in for the host's helper that builds trigger updates from the trigger's schedule.
package org.zennoren.scheduler;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class JobTriggerUpdates {
    private final JobTriggerDto trigger;

    public JobTriggerUpdates(JobTriggerDto trigger) {
        this.trigger = trigger;
    }

    /** The next time from the trigger's schedule; a schedule without one ends the trigger. */
    public JobTriggerUpdate scheduleNextExecution() {
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        return trigger.schedule().calculateNextTime(now, trigger.nextTime())
                .map(JobTriggerUpdate::withNextTime)
                .orElseGet(JobTriggerUpdate::withoutNextTime);
    }

    public JobTriggerUpdate retryIn(long duration, TimeUnit unit) {
        return JobTriggerUpdate.withNextTime(DateTime.now(DateTimeZone.UTC).plus(unit.toMillis(duration)));
    }
}
