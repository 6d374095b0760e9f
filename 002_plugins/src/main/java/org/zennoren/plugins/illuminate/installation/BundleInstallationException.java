/*
 * Unchecked exception for a failed bundle installation step, with static factories that build the
 * usual messages.
 */
package org.zennoren.plugins.illuminate.installation;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * A bundle installation step that failed.
 */
public class BundleInstallationException extends RuntimeException {
    public BundleInstallationException(String message) {
        super(message);
    }

    public BundleInstallationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Used when the requested version cannot be found. The version is put into the message so the
     * log shows which one was asked for.
     */
    public static BundleInstallationException bundleNotFound(String version) {
        return new BundleInstallationException(f("No bundle with version [%s] found.", version));
    }

    public static BundleInstallationException noActiveBundleFound() {
        return new BundleInstallationException("No active bundle found.");
    }

    public static BundleInstallationException withMessage(String message) {
        return new BundleInstallationException(message);
    }

    /**
     * Keeps the original exception as the cause, so its stack trace is kept while callers deal
     * with only one exception type.
     */
    public static BundleInstallationException unhandled(Exception cause) {
        return new BundleInstallationException(f("Bundle installation failed: %s", cause.getMessage()), cause);
    }

    /**
     * The reason is added after a fixed prefix, so every lookup table failure reads the same way.
     */
    public static BundleInstallationException cannotInstallLookupTable(String reason) {
        return new BundleInstallationException(f("Cannot install lookup table: %s", reason));
    }
}
