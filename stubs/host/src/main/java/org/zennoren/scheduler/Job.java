// Stand-in for the host's scheduler job type: a job runs one trigger and says how the trigger goes on.
package org.zennoren.scheduler;

public interface Job {
    JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException;

    interface Factory<TYPE extends Job> {
        TYPE create(JobDefinitionDto jobDefinition);
    }
}
