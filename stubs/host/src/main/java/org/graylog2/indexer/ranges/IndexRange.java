// Stand-in for the host's index range: the time span and streams of the documents in one index.
package org.graylog2.indexer.ranges;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public record IndexRange(@JsonProperty("index_name") String indexName,
                         @JsonProperty("begin") DateTime begin,
                         @JsonProperty("end") DateTime end,
                         @JsonProperty("calculated_at") DateTime calculatedAt,
                         @JsonProperty("stream_ids") List<String> streamIds) {
    @JsonCreator
    public IndexRange {
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
    }
}
