// Stand-in for the host's string helpers.
package org.graylog2.shared.utilities;

import java.util.Locale;

public final class StringUtils {
    private StringUtils() {
    }

    public static String f(String format, Object... args) {
        return String.format(Locale.ENGLISH, format, args);
    }

    public static String toLowerCase(String text) {
        return text.toLowerCase(Locale.ENGLISH);
    }

    /** The value, unless it is null or blank: then an IllegalArgumentException with the message. */
    public static String requireNonBlank(String value, String message) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }
}
