package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Turns data warehouse archiving on or off for the given streams.
 */
public record DataWarehouseConfigEnableRequest(@JsonProperty("stream_ids") List<String> streamIds,
                                               @JsonProperty("enabled") boolean enabled) {
    @JsonCreator
    public DataWarehouseConfigEnableRequest {
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
    }
}
