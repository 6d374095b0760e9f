package org.zennoren.plugins.illuminate.processing.control;

/**
 * The Illuminate processor did not restart.
 */
public class IlluminateRestartFailureException extends RuntimeException {
    public IlluminateRestartFailureException(String message) {
        super(message);
    }
}
