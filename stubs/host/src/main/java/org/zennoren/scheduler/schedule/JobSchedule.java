// Stand-in for the host's trigger schedule: when a trigger runs again after a run.
package org.zennoren.scheduler.schedule;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Optional;

import org.joda.time.DateTime;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = OnceJobSchedule.class, name = OnceJobSchedule.TYPE_NAME),
        @JsonSubTypes.Type(value = IntervalJobSchedule.class, name = IntervalJobSchedule.TYPE_NAME)
})
public interface JobSchedule {
    /** The next time after a run, or empty when the trigger is done. */
    Optional<DateTime> calculateNextTime(DateTime previousExecutionTime, DateTime lastNextTime);
}
