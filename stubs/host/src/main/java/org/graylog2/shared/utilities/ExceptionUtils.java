// Stand-in for the host's exception helpers.
package org.graylog2.shared.utilities;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The message of the exception, followed by that of its root cause when they differ. */
    public static String formatMessageCause(Throwable t) {
        final String rootCauseMessage = getRootCauseMessage(t);
        return rootCauseMessage == null || rootCauseMessage.equals(t.getMessage()) ? t.getMessage()
                : t.getMessage() + " (caused by: " + rootCauseMessage + ")";
    }

    public static String getRootCauseMessage(Throwable t) {
        Throwable root = t;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root.getMessage();
    }
}
