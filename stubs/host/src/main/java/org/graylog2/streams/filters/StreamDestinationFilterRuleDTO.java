// Stand-in for the host's stream destination filter rule (collection stream_destination_filters): its states.
package org.graylog2.streams.filters;

public final class StreamDestinationFilterRuleDTO {
    public enum Status {
        ENABLED
    }

    private StreamDestinationFilterRuleDTO() {
    }
}
