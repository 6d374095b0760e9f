// Stand-in for the host's time range reaching back a number of seconds from now (0: all time).
package org.graylog2.plugin.indexer.searches.timeranges;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RelativeRange extends TimeRange {
    private final int range;

    private RelativeRange(int range) {
        this.range = range;
    }

    public static RelativeRange create(int range) {
        return new RelativeRange(range);
    }

    public static RelativeRange allTime() {
        return new RelativeRange(0);
    }

    @Override
    public String type() {
        return "relative";
    }

    @Override
    public DateTime getFrom() {
        return range == 0 ? new DateTime(0, DateTimeZone.UTC) : getTo().minusSeconds(range);
    }

    @Override
    public DateTime getTo() {
        return DateTime.now(DateTimeZone.UTC);
    }
}
