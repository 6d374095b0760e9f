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

    /** Each value split at commas, trimmed, blanks dropped. */
    public static java.util.Set<String> splitByComma(java.util.Collection<String> values) {
        final java.util.Set<String> result = new java.util.LinkedHashSet<>();
        values.forEach(value -> java.util.Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(result::add));
        return result;
    }
}
