// Stand-in for the host's trigger lock: which node runs the trigger and how far the run has come.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

public record JobTriggerLock(@JsonProperty("owner") @Nullable String owner,
                             @JsonProperty("last_lock_time") @Nullable DateTime lastLockTime,
                             @JsonProperty("progress") int progress) {
    @JsonCreator
    public JobTriggerLock {
    }

    public static JobTriggerLock empty() {
        return new JobTriggerLock(null, null, 0);
    }
}
