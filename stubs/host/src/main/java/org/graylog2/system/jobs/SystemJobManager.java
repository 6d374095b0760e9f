// Stand-in for the host's system job runner: submitted jobs run on a thread pool, at most maxConcurrency() per class.
package org.graylog2.system.jobs;

import jakarta.inject.Singleton;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SystemJobManager implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(SystemJobManager.class);

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "system-job");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, SystemJob> runningJobs = new ConcurrentHashMap<>();

    public synchronized String submit(SystemJob job) throws SystemJobConcurrencyException {
        final long running = runningJobs.values().stream()
                .filter(j -> j.getClassName().equals(job.getClassName()))
                .count();
        if (job.maxConcurrency() > 0 && running >= job.maxConcurrency()) {
            throw new SystemJobConcurrencyException("The maximum of parallel [" + job.getClassName() + "] is locked to <"
                    + job.maxConcurrency() + "> but <" + running + "> are running.");
        }
        final String id = UUID.randomUUID().toString();
        runningJobs.put(id, job);
        executor.submit(() -> {
            try {
                job.execute();
            } catch (Exception e) {
                LOG.error("System job <{}> ({}) failed", id, job.getClassName(), e);
            } finally {
                runningJobs.remove(id);
            }
        });
        return id;
    }

    public Map<String, SystemJob> getRunningJobs() {
        return Map.copyOf(runningJobs);
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
