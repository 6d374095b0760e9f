/*
 * Test factory whose processing controls all share the public paused flag, and whose
 * waitForEmptyBuffers always throws OutputBufferDrainFailureException, for exercising the
 * drain-failure path.
 */
package org.graylog2.system.processing.control;

import java.util.concurrent.atomic.AtomicBoolean;

/** The processing control stand-in whose output buffers never drain in time. */
public class UndrainedBuffersControlFactory extends ClusterProcessingControlFactory {
    /**
     * Passed to every control that create builds, so a test reads and sets one flag across all of
     * them.
     */
    public final AtomicBoolean paused = new AtomicBoolean(false);

    @Override
    public ClusterProcessingControl create(String authorizationToken) {
        return new ClusterProcessingControl(paused) {
            @Override
            public void waitForEmptyBuffers() {
                throw new OutputBufferDrainFailureException("Output buffers did not drain in time.");
            }
        };
    }
}
