// Stand-in for the host's time range of a search.
package org.graylog2.plugin.indexer.searches.timeranges;

import org.joda.time.DateTime;

public abstract class TimeRange {
    public abstract String type();

    public abstract DateTime getFrom();

    public abstract DateTime getTo();
}
