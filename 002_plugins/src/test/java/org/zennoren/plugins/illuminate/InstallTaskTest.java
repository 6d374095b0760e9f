/*
 * Drives the install task that wraps a bundle install in a window of paused message processing and
 * records each step in the stored installation status. Each test starts a fresh host, creates a
 * task through the injected factory with a callback in place of the bundle activation, runs it and
 * reads the status back. The cases cover the step list seen mid-install, a failed pause, buffers
 * that never drain, and a callback that throws. After the successful and throwing cases the test
 * pauses processing again to show the task resumed it.
 */
package org.zennoren.plugins.illuminate;

import java.util.List;
import java.util.Properties;

import org.graylog2.system.processing.control.ClusterProcessingControl;
import org.graylog2.system.processing.control.ClusterProcessingControlFactory;
import org.graylog2.system.processing.control.UndrainedBuffersControlFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.installation.status.DBIlluminateInstallationStatusService;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus.ProgressStep;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus.ProgressStep.Step;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstallTaskTest {
    private HostStart host;
    private InstallTask.Factory tasks;
    private DBIlluminateInstallationStatusService statuses;

    @BeforeEach
    void start() throws Exception {
        final Properties settings = new Properties();
        // Zero delay lets the finished status be read as soon as run returns.
        settings.setProperty("illuminate_post_installation_status_delay", "0s");
        host = HostStart.start(settings);
        tasks = host.injector().getInstance(InstallTask.Factory.class);
        statuses = host.injector().getInstance(DBIlluminateInstallationStatusService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void recordsEachStepWhileProcessingIsPaused() {
        final List<List<ProgressStep>> seen = new java.util.ArrayList<>();
        // The callback runs between the pause and resume steps: it marks ACTIVATE_BUNDLE started,
        // snapshots the stored progress, then marks it done.
        tasks.create("token", "1.0.0", true, true, false, false, status -> {
            status.recordStatusStarted(Step.ACTIVATE_BUNDLE);
            seen.add(statuses.getStatus().orElseThrow().installProgress());
            status.recordStatusCompletedSuccess(Step.ACTIVATE_BUNDLE);
        }).run();

        // The snapshot shows the whole planned step list in order, with the two steps before
        // activation already finished and activation still in progress.
        final List<ProgressStep> during = seen.get(0);
        assertEquals(List.of(Step.PAUSE_PROCESSING, Step.FLUSH_OUTPUT_BUFFER, Step.ACTIVATE_BUNDLE,
                Step.RESTART_ILLUMINATE_PROCESSOR, Step.RESUME_MESSAGE_PROCESSING), during.stream().map(ProgressStep::step).toList());
        assertTrue(during.get(0).complete() && during.get(1).successful());
        assertTrue(during.get(2).installInProgress());
        // Once run returns, the progress list is cleared and the outcome is kept in
        // previousInstall.
        final IlluminateInstallationStatus done = statuses.getStatus().orElseThrow();
        assertFalse(done.installInProgress());
        assertTrue(done.installProgress().isEmpty());
        assertTrue(done.previousInstall().successful());
        // Processing was resumed: it can be paused again.
        host.injector().getInstance(ClusterProcessingControlFactory.class).create("token").pauseProcessing();
    }

    @Test
    void aPauseFailureStopsTheInstall() {
        // A second control for the same token pauses processing first, so the task's own pause
        // must fail.
        final ClusterProcessingControl other = host.injector().getInstance(ClusterProcessingControlFactory.class).create("token");
        other.pauseProcessing();
        // A one-element array lets the lambda record that it ran.
        final boolean[] ran = {false};

        tasks.create("token", "1.0.0", true, true, false, false, status -> ran[0] = true).run();

        assertFalse(ran[0]);
        final IlluminateInstallationStatus.PreviousInstall outcome = statuses.getStatus().orElseThrow().previousInstall();
        assertFalse(outcome.successful());
        // The description is passed as the assertion message so a failure prints what was
        // recorded.
        assertTrue(outcome.description().contains("already paused"), outcome.description());
    }

    @Test
    void aDrainFailureStopsTheInstallAndResumesProcessing() throws Exception {
        // The test expects this factory's buffers never to drain; its paused flag shows afterwards
        // whether the task resumed processing.
        final UndrainedBuffersControlFactory undrained = new UndrainedBuffersControlFactory();
        // The per-test host is replaced so the binding can be overridden; the AfterEach method
        // then closes the new host.
        host.close();
        host = HostStart.start(new Properties(), binder -> binder.bind(ClusterProcessingControlFactory.class).toInstance(undrained));
        final boolean[] ran = {false};

        // Factory and status service come from the new host, since the fields still refer to the
        // closed one.
        host.injector().getInstance(InstallTask.Factory.class).create("token", "1.0.0", true, true, false, false, status -> ran[0] = true).run();

        assertFalse(ran[0]);
        final IlluminateInstallationStatus.PreviousInstall outcome = host.injector().getInstance(DBIlluminateInstallationStatusService.class)
                .getStatus().orElseThrow().previousInstall();
        assertFalse(outcome.successful());
        assertTrue(outcome.description().contains("did not drain"), outcome.description());
        assertFalse(undrained.paused.get(), "message processing is resumed");
    }

    @Test
    void aFailingInstallIsRecordedAndProcessingResumed() {
        // The callback throws, standing for an activation that fails part way.
        tasks.create("token", "1.0.0", true, false, true, false, status -> {
            throw new IllegalStateException("no index");
        }).run();

        final IlluminateInstallationStatus.PreviousInstall outcome = statuses.getStatus().orElseThrow().previousInstall();
        // The exception's message ends up in the description under a fixed failure title.
        assertEquals("Illuminate Installation Failed.", outcome.title());
        assertTrue(outcome.description().contains("no index"), outcome.description());
        // This second pause can only work if the failed install resumed processing, since an
        // already paused state makes a pause fail.
        host.injector().getInstance(ClusterProcessingControlFactory.class).create("token").pauseProcessing();
    }
}
