/*
 * Drives a cluster-wide Illuminate installation as a Runnable and keeps a stored status record in
 * step with each stage. run saves an initial status listing the requested steps, optionally pauses
 * processing and waits for output buffers to drain, then passes an InstallStatus to the injected
 * consumer for the actual work. If it paused processing, it then restarts the Illuminate processor
 * and resumes message processing. One processing-control object, created from the authorization
 * token, is shared by the pause and resume helpers. InstallStatus and recordCompletedInstall both
 * read the status through DBIlluminateInstallationStatusService, change it and save it back:
 * InstallStatus updates per-step fields, and recordCompletedInstall writes the final
 * previousInstall record.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.github.joschi.jadconfig.util.Duration;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.zennoren.plugins.illuminate.installation.SpotlightPackInstallationException;
import org.zennoren.plugins.illuminate.processing.control.IlluminateClusterProcessingControlFactory;
import org.zennoren.plugins.illuminate.processing.control.IlluminateRestartFailureException;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.system.processing.control.OutputBufferDrainFailureException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstallTask implements Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(InstallTask.class);
    private final DBIlluminateInstallationStatusService dbStatusService;
    private final IlluminateClusterProcessingControlFactory clusterProcessingControlFactory;
    private final String illuminateVersion;
    private final String authorizationToken;
    /**
     * Time to wait after a successful install and restart before writing the completed status.
     */
    private final Duration postInstallStatusDelay;
    /**
     * All four flags are passed to createInitialStatusWithSteps to build the initial step list;
     * only pauseProcessing also gates the pause, drain, restart and resume calls in this class.
     */
    private final boolean pauseProcessing, activateBundle, installIndices, installSpotlights;

    /**
     * Performs the actual installation work; it receives the same InstallStatus this task uses, so
     * it can mark its own steps, and any exception it throws ends the run as a failed install.
     */
    public final Consumer<InstallStatus> installation;

    @AssistedInject
    public InstallTask(DBIlluminateInstallationStatusService dbStatusService,
                       IlluminateClusterProcessingControlFactory clusterProcessingControlFactory,
                       @Named("illuminate_post_installation_status_delay") Duration postInstallStatusDelay,
                       @Assisted("authorizationToken") String authorizationToken,
                       @Assisted("illuminateVersion") String illuminateVersion,
                       @Assisted("pauseProcessing") boolean pauseProcessing,
                       @Assisted("activateBundle") boolean activateBundle,
                       @Assisted("installIndices") boolean installIndices,
                       @Assisted("installSpotlights") boolean installSpotlights,
                       @Assisted Consumer<InstallStatus> installation) {
        this.dbStatusService = dbStatusService;
        this.clusterProcessingControlFactory = clusterProcessingControlFactory;
        this.authorizationToken = authorizationToken;
        this.illuminateVersion = illuminateVersion;
        this.pauseProcessing = pauseProcessing;
        this.activateBundle = activateBundle;
        this.installIndices = installIndices;
        this.installSpotlights = installSpotlights;
        this.postInstallStatusDelay = postInstallStatusDelay;
        this.installation = installation;
    }

/**
     *  <p>Runs an Illuminate installation, recording progress for each step in {@link DBIlluminateInstallationStatusService}.</p>
     *  <ol>
     *       <li>An initial status with all requested steps is saved</li>
     *       <li>Processing is paused and output buffers are drained, if requested</li>
     *       <li>The installation consumer performs the actual installation work</li>
     *       <li>The Illuminate processor is restarted and message processing resumed, if paused</li>
     *       <li>The result is stored as the previous install</li>
     *  </ol>
     */

    @Override
    public void run() {
        // The initial status is saved first because every later recordStatus call only updates
        // steps already present in the stored list; a step missing from that list is skipped
        // without a log.
        dbStatusService.saveStatus(IlluminateInstallationStatusFactory.createInitialStatusWithSteps(illuminateVersion, pauseProcessing, installIndices,
                installSpotlights, activateBundle));
        LOG.debug("Submitting Illuminate installation task.");
        // Created once and passed to every pause and resume helper, so all cluster control calls
        // in this run use the same authorization token.
        final var control = clusterProcessingControlFactory.create(authorizationToken);

        var installStatus = new InstallStatus(dbStatusService);

        // pause processing if this is enabled
        if (pauseProcessing) {
            // A false result means tryPauseProcessing has already recorded the failed install and
            // attempted to resume, so the installation consumer is never invoked.
            if (!tryPauseProcessing(control, installStatus)) {
                //An error occurred pausing/flushing buffers and has already been logged/saved. Exiting.
                return;
            }
        }

        try {
            // this consumer is in charge of performing the actual illuminate installation work
            installation.accept(installStatus);
        } catch (SpotlightPackInstallationException e) {
            //a spotlight pack failure is recorded with its own title and message instead of the general failure below.
            LOG.warn(e.getMessage());
            // Processing was paused above, so the restart and resume are attempted before the
            // failure record; the result is ignored, and the record written next replaces any
            // failure that tryResumeIlluminateProcessing saved.
            if (pauseProcessing) {
                tryResumeIlluminateProcessing(installStatus, control);
            }
            recordCompletedInstall(false, "Illuminate Spotlight Pack Installation Error", e.getMessage());
            return;
        } catch (Exception e) {
            LOG.error("An error occurred while performing the Illuminate installation.", e);
            if (pauseProcessing) {
                tryResumeIlluminateProcessing(installStatus, control);
            }

            // Description is intentionally set to the cause. We want to store the full exception in the log.
            recordCompletedInstall(false, "Illuminate Installation Failed.", StringUtils.f("An error occurred while installing Illuminate: %s", ExceptionUtils.formatMessageCause(e)));
            return;
        }

        // Reached only after the consumer returned without throwing.
        if (pauseProcessing) {
            if (!tryResumeIlluminateProcessing(installStatus, control)) {
                //failure will have already been recorded in tryResumeIlluminateProcessing.  We want to return immediately so we don't overwrite the error definition and set in the database.
                return;
            }
        }

        //this sleep helps with the UI hanging around on the progress screen long enough to show completion after the install finishes.
        try {
            // Holds the in-progress status for the configured delay before the success record
            // clears installProgress; an interrupt only cuts the wait short, and the success
            // record is still written.
            Thread.sleep(postInstallStatusDelay.toMilliseconds());
        } catch (InterruptedException e) {
            LOG.warn("Interrupted while waiting for waiting for installation status to be displayed.");
        }

        // Success is recorded only after the pause, the install and the restart and resume have
        // all passed, or were not requested.
        recordCompletedInstall(true, "Illuminate Installation completed successfully.", StringUtils.f("Illuminate [%s] was installed successfully.", illuminateVersion));
        LOG.debug("Illuminate installation task has completed.");
    }

    /**
     * Returns true only when both the pause and the buffer drain finished; each step is marked
     * started before its control call and completed after it, so a stored step left in the started
     * state shows which call was running.
     */
    private boolean tryPauseProcessing(IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control,
                                       InstallStatus status) {
        try {
            LOG.info("Attempting to pause processing on all nodes...");
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.PAUSE_PROCESSING);
            control.pauseProcessing();
            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.PAUSE_PROCESSING, true);
            LOG.info("Done pausing processing on all nodes.");

            LOG.info("Waiting for output buffer to drain on all nodes...");
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            control.waitForEmptyBuffers();
            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER, true);
            LOG.info("Done waiting for output buffer to drain on all nodes.");
        } catch (OutputBufferDrainFailureException e) {
            // A drain failure resumes message processing, which the pause above stopped.
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            // Uses the exception message directly as the description, unlike the generic branch
            // below; only message processing is resumed here, and the Illuminate processor is not
            // restarted.
            recordCompletedInstall(false, "Illuminate installation failed.", e.getMessage());
            resumeMessageProcessing(status, control);
            return false;
        } catch (Exception e) {
            // Any other exception, whether thrown by pauseProcessing or by waitForEmptyBuffers, is
            // recorded against the FLUSH_OUTPUT_BUFFER step, and both the processor restart and
            // the message resume are attempted.
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.FLUSH_OUTPUT_BUFFER);
            recordCompletedInstall(false, "Illuminate installation failed.", StringUtils.f("Failed to pause processing and drain output buffers. Error [%s].",
                    ExceptionUtils.formatMessageCause(e)));
            tryResumeIlluminateProcessing(status, control);
            return false;
        }

        return true;
    }

    /**
     * Submits a processor restart to the cluster, waits for it, then resumes message processing;
     * if the submit or the wait throws, it records a failed install and returns false. Message
     * processing is resumed on both the success and the failure paths, so processing paused
     * earlier is not left stopped by a failed restart.
     */
    private boolean tryResumeIlluminateProcessing(InstallStatus status, IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        try {
            status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            control.submitRestartIlluminateProcessingRequest();
            control.waitForIlluminateProcessingRestart();

            status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR, true);
            resumeMessageProcessing(status, control);
        } catch (IlluminateRestartFailureException e) {
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            // A restart exception supplies its own message as the description; other exceptions
            // get a formatted message with their cause below.
            recordCompletedInstall(false, "Restart of Illuminate processor failed.", e.getMessage());
            resumeMessageProcessing(status, control);
            return false;
        } catch (Exception e) {
            status.recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step.RESTART_ILLUMINATE_PROCESSOR);
            recordCompletedInstall(false, "Restart of Illuminate processor failed.", StringUtils.f("Failed to restart the Illuminate Processor. Error [%s].",
                    ExceptionUtils.formatMessageCause(e)));
            resumeMessageProcessing(status, control);
            return false;
        }

        return true;
    }

    /**
     * Marks RESUME_MESSAGE_PROCESSING as started, attempts the resume, then marks the step
     * completed and successful even if the resume threw, because tryResumingMessageProcessing only
     * logs a RuntimeException.
     */
    private void resumeMessageProcessing(InstallStatus status, IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        status.recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step.RESUME_MESSAGE_PROCESSING);
        tryResumingMessageProcessing(control);
        status.recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step.RESUME_MESSAGE_PROCESSING, true);
    }

    /**
     * Writes the final outcome: installInProgress becomes false, installProgress becomes an empty
     * list, and previousInstall holds the version, the current UTC time, the title, the
     * description and the success flag. With installProgress empty, later recordStatus calls find
     * no step and leave the stored status unchanged. If no status is stored, nothing is written.
     */
    private void recordCompletedInstall(boolean successful, String title, String description) {
        var status = dbStatusService.getStatus();
        if (status.isPresent()) {
            var newStatus = status.get().toBuilder()
                    .installInProgress(false)
                    .installProgress(new ArrayList<>())
                    .previousInstall(IlluminateInstallationStatus.PreviousInstall.builder()
                            .illuminateVersion(illuminateVersion)
                            .installedAt(DateTime.now(DateTimeZone.UTC))
                            .title(title)
                            .description(description)
                            .successful(successful)
                            .build()
                    ).build();

            dbStatusService.saveStatus(newStatus);
        }
    }

    /**
     * Guice builds the implementation of this factory; callers pass these arguments, and the
     * injector supplies the status service, the control factory and the delay.
     */
    public interface Factory {
        /**
         * Install task for running asynchronously at the server level.
         *
         * @param authorizationToken   the authorization token used for cluster processing control
         * @param illuminateVersion    The illuminate version we are performing the installation for
         * @param pauseProcessing      whether message processing should be paused or not
         * @param activateBundle       whether or not we should activate illuminate bundle
         * @param installIndices       true if indices should be installed
         * @param installSpotlights    true if we should install the spotlight pack
         * @param installation         the consumer performing the installation work
         */
        InstallTask create(@Assisted("authorizationToken") String authorizationToken,
                           @Assisted("illuminateVersion") String illuminateVersion,
                           @Assisted("pauseProcessing") boolean pauseProcessing,
                           @Assisted("activateBundle") boolean activateBundle,
                           @Assisted("installIndices") boolean installIndices,
                           @Assisted("installSpotlights") boolean installSpotlights,
                           Consumer<InstallStatus> installation
        );
    }

    /**
     * Per-step progress recorder, shared by the installation consumer and the task itself; it
     * holds no state but the status service, so each call reloads the stored status.
     */
    public static class InstallStatus {
        private final DBIlluminateInstallationStatusService dbStatusService;

        public InstallStatus(DBIlluminateInstallationStatusService dbStatusService) {
            this.dbStatusService = dbStatusService;
        }

        public void recordStatusStarted(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, true, false, false);
        }

        public void recordStatusCompletedSuccess(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, false, true, true);
        }

        public void recordStatusCompletedFailure(IlluminateInstallationStatus.ProgressStep.Step step) {
            recordStatus(step, false, false, true);
        }

        /**
         * Passing true stores the same flags as recordStatusCompletedSuccess, and passing false
         * the same as recordStatusCompletedFailure.
         */
        public void recordStatusCompleted(IlluminateInstallationStatus.ProgressStep.Step step, boolean successful) {
            recordStatus(step, false, successful, true);
        }

        /**
         * Loads the stored status, finds the first progress step whose step equals the given one,
         * rebuilds that entry with the three flags and saves the whole status back. For example,
         * recordStatusStarted(PAUSE_PROCESSING) sets the entry to in progress, not successful and
         * not complete, and recordStatusCompleted(PAUSE_PROCESSING, true) sets it to not in
         * progress, successful and complete.
         */
        private void recordStatus(IlluminateInstallationStatus.ProgressStep.Step step, boolean installInProgress, boolean successful, boolean complete) {
            var status = dbStatusService.getStatus();
            if (status.isPresent()) {
                var installationStatus = status.get();
                // requireNonNull throws a NullPointerException if the stored status has no
                // progress list, rather than treating the list as empty.
                var optionalStep = Objects.requireNonNull(installationStatus.installProgress()).stream()
                        .filter(s -> s.step().equals(step)).findFirst();
                if (optionalStep.isPresent()) {
                    var currentStep = optionalStep.get();
                    var newStep = currentStep.toBuilder()
                            .installInProgress(installInProgress)
                            .successful(successful)
                            .complete(complete)
                            .build();
                    // The replacement is made on a new list at the index of the first element
                    // equal to currentStep, and that list is saved through a rebuilt status.
                    List<IlluminateInstallationStatus.ProgressStep> progressSteps = new ArrayList<>(installationStatus.installProgress());
                    progressSteps.set(progressSteps.indexOf(currentStep), newStep);
                    dbStatusService.saveStatus(installationStatus.toBuilder().installProgress(progressSteps).build());
                }
            } else {
                LOG.trace("Unable to find the Illuminate status [{}]. Update skipped.", step);
            }
        }
    }

    /**
     * Catches only RuntimeException and logs it as a warning, so a failed resume never stops the
     * caller from recording its step or the final outcome.
     */
    private void tryResumingMessageProcessing(IlluminateClusterProcessingControlFactory.IlluminateClusterProcessingControl control) {
        try {
            control.resumeGraylogMessageProcessing();
        } catch (RuntimeException e) {
            LOG.warn("Graylog message processing failed to resume!", e);
        }
    }
}
