// Stand-in for the host's time range of a search.
package org.graylog2.plugin.indexer.searches.timeranges;

public abstract class TimeRange {
}
