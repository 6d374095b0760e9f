/*
 * Immutable request body whose stream list is never null.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The streams whose archives to delete from.
 */
public record DataWarehouseDeletionBulkRequest(@JsonProperty("stream_ids") List<String> streamIds) {
    @JsonCreator
    public DataWarehouseDeletionBulkRequest {
        // A missing list becomes empty and a given one is copied immutably; List.copyOf throws on
        // null elements.
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
    }
}
