// Stand-in for the host's view of one job run: its trigger, cancellation, shutdown and progress.
package org.zennoren.scheduler;

import java.util.concurrent.atomic.AtomicBoolean;

public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final AtomicBoolean schedulerRunning;
    private final DBJobTriggerService jobTriggerService;

    private JobExecutionContext(JobTriggerDto trigger, AtomicBoolean schedulerRunning, DBJobTriggerService jobTriggerService) {
        this.trigger = trigger;
        this.schedulerRunning = schedulerRunning;
        this.jobTriggerService = jobTriggerService;
    }

    public static JobExecutionContext create(JobTriggerDto trigger, AtomicBoolean schedulerRunning,
                                             DBJobTriggerService jobTriggerService) {
        return new JobExecutionContext(trigger, schedulerRunning, jobTriggerService);
    }

    public JobTriggerDto trigger() {
        return trigger;
    }

    public JobTriggerUpdates jobTriggerUpdates() {
        return new JobTriggerUpdates(trigger);
    }

    public boolean isShuttingDown() {
        return !schedulerRunning.get();
    }

    public boolean isCancelled() {
        return jobTriggerService.isCancelled(trigger.id());
    }

    public void updateProgress(int progress) {
        jobTriggerService.updateProgress(trigger, progress);
    }
}
