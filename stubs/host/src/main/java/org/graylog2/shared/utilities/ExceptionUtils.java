// Stand-in for the host's exception helpers.
package org.graylog2.shared.utilities;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static String getRootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage();
    }
}
