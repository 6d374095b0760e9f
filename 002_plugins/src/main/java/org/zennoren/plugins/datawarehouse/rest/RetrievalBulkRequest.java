/*
 * Immutable retrieval request body that fills in defaults for absent properties.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;

/**
 * The streams whose archives to retrieve, and which of their messages.
 */
public record RetrievalBulkRequest(@JsonProperty("stream_ids") List<String> streamIds,
                                   @JsonProperty("inclusion_type") IcebergFilter.InclusionType inclusionType) {
    @JsonCreator
    public RetrievalBulkRequest {
        streamIds = streamIds == null ? List.of() : List.copyOf(streamIds);
        // A missing stream list becomes empty and a missing inclusion type defaults to BOTH;
        // List.copyOf rejects null elements.
        inclusionType = inclusionType == null ? IcebergFilter.InclusionType.BOTH : inclusionType;
    }
}
