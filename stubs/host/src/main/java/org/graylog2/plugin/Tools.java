// Stand-in for the host's small helpers of plug-in code.
package org.graylog2.plugin;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public final class Tools {
    private Tools() {
    }

    public static DateTime nowUTC() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
