/*
 * Builds the starting status of an installation from a version and four flags of requested work,
 * marking it in progress with each step pending and all of its flags false.
 */
package org.zennoren.plugins.illuminate.installation.status;

import java.util.ArrayList;
import java.util.List;

import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus.ProgressStep;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus.ProgressStep.Step;

/**
 * Builds the status saved when an installation starts: in progress, with one pending step for each
 * part of the work that was requested, in the order the install task runs them.
 */
public final class IlluminateInstallationStatusFactory {
    private IlluminateInstallationStatusFactory() {
    }

    public static IlluminateInstallationStatus createInitialStatusWithSteps(String illuminateVersion,
                                                                           boolean pauseProcessing,
                                                                           boolean installIndices,
                                                                           boolean installSpotlights,
                                                                           boolean activateBundle) {
        // Pausing brackets the other work: its two opening steps go first and its two closing
        // steps last. For example, pauseProcessing and installIndices alone give PAUSE_PROCESSING,
        // FLUSH_OUTPUT_BUFFER, INSTALL_INDICES, ROTATING_INDICES, RESTART_ILLUMINATE_PROCESSOR,
        // RESUME_MESSAGE_PROCESSING. With all flags false the list is empty, yet the status is
        // still marked in progress.
        final List<ProgressStep> steps = new ArrayList<>();
        if (pauseProcessing) {
            steps.add(step(Step.PAUSE_PROCESSING));
            steps.add(step(Step.FLUSH_OUTPUT_BUFFER));
        }
        if (activateBundle) {
            steps.add(step(Step.ACTIVATE_BUNDLE));
        }
        if (installIndices) {
            steps.add(step(Step.INSTALL_INDICES));
            steps.add(step(Step.ROTATING_INDICES));
        }
        if (installSpotlights) {
            steps.add(step(Step.INSTALL_SPOTLIGHTS));
        }
        if (pauseProcessing) {
            steps.add(step(Step.RESTART_ILLUMINATE_PROCESSOR));
            steps.add(step(Step.RESUME_MESSAGE_PROCESSING));
        }
        return IlluminateInstallationStatus.builder()
                .illuminateVersion(illuminateVersion)
                .installInProgress(true)
                .installProgress(steps)
                .build();
    }

    /**
     * Relies on ProgressStep's builder defaults for the three flags, so only the step needs to be
     * set.
     */
    private static ProgressStep step(Step step) {
        return ProgressStep.builder().step(step).build();
    }
}
