// Stand-in for the host's explain result: a stream whose data for the query lies in another destination.
package org.zennoren.plugins.views.search.explain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;

public record DataRoutedStream(@JsonProperty("title") String title,
                               @JsonProperty("stream_id") String streamId,
                               @JsonProperty("destination") String destination,
                               @JsonProperty("from") Instant from,
                               @JsonProperty("to") Instant to) {
}
