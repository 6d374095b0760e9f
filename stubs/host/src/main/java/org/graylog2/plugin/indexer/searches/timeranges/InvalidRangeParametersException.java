// Stand-in for the host's exception for time-range parameters that don't form a range.
package org.graylog2.plugin.indexer.searches.timeranges;

public class InvalidRangeParametersException extends Exception {
    public InvalidRangeParametersException(String message) {
        super(message);
    }
}
