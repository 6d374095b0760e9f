// Stand-in for the host's failure to drain the output buffers while processing is paused.
package org.graylog2.system.processing.control;

public class OutputBufferDrainFailureException extends RuntimeException {
    public OutputBufferDrainFailureException(String message) {
        super(message);
    }
}
