// Stand-in for the host's job failure, carrying the trigger update to store.
package org.zennoren.scheduler;

public class JobExecutionException extends Exception {
    private final JobTriggerUpdate update;

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update) {
        super(message);
        this.update = update;
    }

    public JobExecutionException(String message, JobTriggerDto trigger, JobTriggerUpdate update, Throwable cause) {
        super(message, cause);
        this.update = update;
    }

    public JobTriggerUpdate getUpdate() {
        return update;
    }
}
