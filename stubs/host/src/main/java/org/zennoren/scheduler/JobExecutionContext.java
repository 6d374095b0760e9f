// Stand-in for the host's view of one job run: its trigger and definition, cancellation, shutdown and progress.
package org.zennoren.scheduler;

import java.util.concurrent.atomic.AtomicBoolean;

public class JobExecutionContext {
    private final JobTriggerDto trigger;
    private final JobDefinitionDto definition;
    private final AtomicBoolean schedulerRunning;
    private final DBJobTriggerService jobTriggerService;

    private JobExecutionContext(JobTriggerDto trigger, JobDefinitionDto definition, AtomicBoolean schedulerRunning,
                                DBJobTriggerService jobTriggerService) {
        this.trigger = trigger;
        this.definition = definition;
        this.schedulerRunning = schedulerRunning;
        this.jobTriggerService = jobTriggerService;
    }

    public static JobExecutionContext create(JobTriggerDto trigger, JobDefinitionDto definition,
                                             AtomicBoolean schedulerRunning, DBJobTriggerService jobTriggerService) {
        return new JobExecutionContext(trigger, definition, schedulerRunning, jobTriggerService);
    }

    public JobTriggerDto trigger() {
        return trigger;
    }

    public JobDefinitionDto definition() {
        return definition;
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
