// Stand-in for the host's trigger states.
package org.zennoren.scheduler;

public enum JobTriggerStatus {
    RUNNABLE,
    RUNNING,
    COMPLETE,
    PAUSED,
    ERROR,
    CANCELLED
}
