package org.zennoren.plugins.illuminate.bundle;

/**
 * No stored bundle has the requested version.
 */
public class BundleNotFoundException extends BundleOperationException {
    public BundleNotFoundException(String message) {
        super(message);
    }
}
