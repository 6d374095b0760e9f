// Stand-in for the host's pause and resume of message processing on the cluster's nodes (here one node).
package org.graylog2.system.processing.control;

import java.util.concurrent.atomic.AtomicBoolean;

public class ClusterProcessingControl {
    private final AtomicBoolean paused;

    ClusterProcessingControl(AtomicBoolean paused) {
        this.paused = paused;
    }

    /** Pausing is held by one caller at a time: processing that is already paused is refused. */
    public void pauseProcessing() {
        if (!paused.compareAndSet(false, true)) {
            throw new IllegalStateException("Message processing is already paused.");
        }
    }

    /** No messages flow through this host, so its output buffers are empty once processing is paused. */
    public void waitForEmptyBuffers() {
        if (!paused.get()) {
            throw new OutputBufferDrainFailureException("Output buffers cannot drain while processing runs.");
        }
    }

    public void resumeGraylogMessageProcessing() {
        paused.set(false);
    }
}
