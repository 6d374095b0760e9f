package org.zennoren.plugins.illuminate.bundle;

/**
 * A bundle operation that cannot be carried out: an invalid or duplicate bundle, or a change
 * refused in development mode.
 */
public class BundleOperationException extends RuntimeException {
    public BundleOperationException(String message) {
        super(message);
    }

    public BundleOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
