// Stand-in for the host's time range reaching back a number of seconds from now (0: all time).
package org.graylog2.plugin.indexer.searches.timeranges;

public class RelativeRange extends TimeRange {
    private final int range;

    private RelativeRange(int range) {
        this.range = range;
    }

    public static RelativeRange allTime() {
        return new RelativeRange(0);
    }

    public int getRange() {
        return range;
    }
}
