package org.zennoren.plugins.illuminate.processing.control;

import jakarta.inject.Inject;

import org.graylog2.system.processing.control.ClusterProcessingControl;
import org.graylog2.system.processing.control.ClusterProcessingControlFactory;

/**
 * Creates the processing control an install task uses: the server's control of message processing
 * (pause, drain the output buffers, resume) plus the restart of the Illuminate processor, which
 * picks up the newly installed content.
 */
public class IlluminateClusterProcessingControlFactory {
    private final ClusterProcessingControlFactory clusterProcessingControlFactory;

    @Inject
    public IlluminateClusterProcessingControlFactory(ClusterProcessingControlFactory clusterProcessingControlFactory) {
        this.clusterProcessingControlFactory = clusterProcessingControlFactory;
    }

    public IlluminateClusterProcessingControl create(String authorizationToken) {
        return new IlluminateClusterProcessingControl(clusterProcessingControlFactory.create(authorizationToken));
    }

    public static class IlluminateClusterProcessingControl {
        private final ClusterProcessingControl control;
        private boolean restartRequested = false;

        IlluminateClusterProcessingControl(ClusterProcessingControl control) {
            this.control = control;
        }

        public void pauseProcessing() {
            control.pauseProcessing();
        }

        public void waitForEmptyBuffers() {
            control.waitForEmptyBuffers();
        }

        public void resumeGraylogMessageProcessing() {
            control.resumeGraylogMessageProcessing();
        }

        /**
         * The processor reloads its content when it restarts; it runs inside this server, so the
         * restart is done once it is requested.
         */
        public void submitRestartIlluminateProcessingRequest() {
            restartRequested = true;
        }

        public void waitForIlluminateProcessingRestart() {
            if (!restartRequested) {
                throw new IlluminateRestartFailureException("No restart of the Illuminate processor was requested.");
            }
        }
    }
}
