// Stand-in for the host's scheduler loop: claims due triggers and runs them with the registered job factories.
package org.zennoren.scheduler;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class JobSchedulerService extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(JobSchedulerService.class);
    private static final long POLL_MILLIS = 200;

    private final DBJobTriggerService triggerService;
    private final DBJobDefinitionService definitionService;
    private final Map<String, Job.Factory> jobFactories;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "scheduler-job");
        thread.setDaemon(true);
        return thread;
    });

    @Inject
    public JobSchedulerService(DBJobTriggerService triggerService,
                               DBJobDefinitionService definitionService,
                               Map<String, Job.Factory> jobFactories) {
        this.triggerService = triggerService;
        this.definitionService = definitionService;
        this.jobFactories = jobFactories;
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            Optional<JobTriggerDto> trigger;
            while ((trigger = triggerService.nextRunnableTrigger("local")).isPresent()) {
                final JobTriggerDto claimed = trigger.get();
                executor.submit(() -> execute(claimed));
            }
            Thread.sleep(POLL_MILLIS);
        }
    }

    @Override
    protected void triggerShutdown() {
        running.set(false);
    }

    @Override
    protected void shutDown() throws Exception {
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Runs one claimed trigger to its update; a trigger cancelled before it ran ends CANCELLED. */
    @SuppressWarnings("unchecked")
    void execute(JobTriggerDto trigger) {
        JobTriggerUpdate update;
        try {
            if (trigger.isCancelled()) {
                update = JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
            } else {
                final JobDefinitionDto definition = definitionService.get(trigger.jobDefinitionId())
                        .orElseThrow(() -> new IllegalStateException("No job definition " + trigger.jobDefinitionId()));
                final Job.Factory<? extends Job> factory = jobFactories.get(definition.config().type());
                if (factory == null) {
                    throw new IllegalStateException("No job registered for type " + definition.config().type());
                }
                update = factory.create(definition)
                        .execute(JobExecutionContext.create(trigger, running, triggerService));
            }
        } catch (JobExecutionException e) {
            LOG.error("Job of trigger <{}> failed", trigger.id(), e);
            update = e.getUpdate();
        } catch (Exception e) {
            LOG.error("Job of trigger <{}> failed", trigger.id(), e);
            update = JobTriggerUpdate.withError(trigger);
        }
        triggerService.releaseTrigger(trigger, update);
    }
}
