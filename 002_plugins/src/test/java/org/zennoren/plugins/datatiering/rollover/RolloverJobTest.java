/*
 * Tests the rollover job, which snapshots each given index into a named repository, on a host
 * started with a FailingSnapshotsAdapter bound as the snapshot adapter. Each test sets per-index
 * failures in that adapter and runs the job through the system job manager. It then checks the
 * snapshot states, the attempt counts and the one rollover error notification the run leaves. The
 * host, the temp dir and the repository are made fresh for every test, so failures, attempts and
 * notifications do not carry over between tests.
 */
package org.zennoren.plugins.datatiering.rollover;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.system.jobs.SystemJobManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datatiering.FailingSnapshotsAdapter;
import org.zennoren.plugins.datatiering.Snapshot;
import org.zennoren.plugins.datatiering.SnapshotsAdapter;
import org.zennoren.plugins.datatiering.repository.Repository;
import org.zennoren.stubs.host.HostStart;

class RolloverJobTest {
    @TempDir
    Path pathRepo;
    private HostStart host;
    private FailingSnapshotsAdapter cluster;

    @BeforeEach
    void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        // The same temp dir is the host's repository path and the adapter's root, so the warm
        // repository location resolved below lies inside it.
        settings.setProperty("search_cluster.path_repo", pathRepo.toString());
        cluster = new FailingSnapshotsAdapter(pathRepo);
        // Binding this instance means the job and the test share one adapter object: the test
        // writes its failures map and reads its attempts map.
        host = HostStart.start(settings, binder -> binder.bind(SnapshotsAdapter.class).toInstance(cluster));
        // Every rollover below targets this "warm" repository.
        cluster.saveRepository(new Repository("warm", "fs", Map.of("location", pathRepo.resolve("warm").toString())));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Submits one rollover job and polls every 50 ms, up to 200 times (about 10 s), until no job
     * runs. It then returns the rollover error notification, or null when the run left none.
     */
    private Notification runRollover(List<String> indices) throws Exception {
        final SystemJobManager jobs = host.injector().getInstance(SystemJobManager.class);
        jobs.submit(host.injector().getInstance(RolloverJob.Factory.class).create(indices, "warm"));
        for (int i = 0; i < 200 && !jobs.getRunningJobs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(jobs.getRunningJobs().isEmpty(), "rollover job still running");
        final List<Notification> notifications = host.injector().getInstance(NotificationService.class).all().stream()
                .filter(n -> n.getType() == Notification.Type.DATA_TIERING_ROLLOVER_ERROR)
                .toList();
        // More than one notification of this type fails the test, so the result is either that one
        // or null.
        assertTrue(notifications.size() <= 1);
        return notifications.isEmpty() ? null : notifications.get(0);
    }

    /**
     * orElseThrow fails the test when the index has no snapshot in warm at all.
     */
    private Snapshot.State state(String index) {
        return cluster.getSnapshot("warm", index).orElseThrow().state();
    }

    @Test
    void rollsIndicesIntoTheWarmRepository() throws Exception {
        // As the assertions below show, -1 makes every attempt fail. fw_2 therefore already has a
        // FAILED snapshot and one attempt before the job starts.
        cluster.failures.put("fw_2", -1);
        cluster.createSnapshot("warm", "fw_2");
        // A count of 1 fails one attempt, so the retry succeeds and fw_1 ends with 2 attempts.
        cluster.failures.put("fw_1", 1);

        final Notification notification = runRollover(List.of("fw_0", "fw_1", "fw_2"));

        assertEquals(Snapshot.State.SUCCESS, state("fw_0"));
        assertEquals(Snapshot.State.SUCCESS, state("fw_1"));
        assertEquals(2, cluster.attempts.get("fw_1"));
        // permanently failed before the run: skipped, and reported
        assertEquals(Snapshot.State.FAILED, state("fw_2"));
        // Still one attempt: the job does not snapshot an index whose snapshot failed before the
        // run.
        assertEquals(1, cluster.attempts.get("fw_2"));
        assertEquals("There was an error while rolling over indices [fw_2] to warm tier.", notification.getDetail("title"));
        assertEquals(List.of("Snapshot <fw_2> completed with FAILED state. disk full Errors in shards:[0]"),
                notification.getDetail("rolloverErrors"));
        assertEquals(Notification.Severity.URGENT, notification.getSeverity());
    }

    /**
     * Six always-failing indices: each is tried twice, and the error list holds five messages
     * followed by an "and more ..." entry, six entries in all.
     */
    @Test
    void retriesAFailureOnceAndListsAtMostFiveFailures() throws Exception {
        final List<String> indices = IntStream.range(0, 6).mapToObj(i -> "fw_" + i).toList();
        indices.forEach(index -> cluster.failures.put(index, -1));

        final Notification notification = runRollover(indices);

        indices.forEach(index -> assertEquals(2, cluster.attempts.get(index), index));
        final List<?> errors = (List<?>) notification.getDetail("rolloverErrors");
        assertEquals(6, errors.size());
        assertEquals("and more ...", errors.get(5));

        // With failures cleared and fw_0's failed snapshot deleted, the rerun of fw_0 can succeed.
        cluster.failures.clear();
        cluster.deleteSnapshot("warm", "fw_0");
        assertEquals(null, runRollover(List.of("fw_0")), "a run without failures clears the notification");
    }
}
