// Stand-in for the host's stream destination filter rule (collection stream_destination_filters): its states.
package org.graylog2.streams.filters;

public final class StreamDestinationFilterRuleDTO {
    public static final String COLLECTION_NAME = "stream_destination_filters";

    public enum Status {
        ENABLED,
        DISABLED
    }

    private StreamDestinationFilterRuleDTO() {
    }
}
