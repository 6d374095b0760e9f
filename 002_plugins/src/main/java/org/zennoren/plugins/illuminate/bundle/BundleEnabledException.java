package org.zennoren.plugins.illuminate.bundle;

/**
 * The operation is not allowed on the enabled bundle.
 */
public class BundleEnabledException extends BundleOperationException {
    public BundleEnabledException(String message) {
        super(message);
    }
}
