/*
 * Stored, Jackson-readable record of stream id to title mappings under the key streams.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Stored form of the archive's stream id to title mappings.
 */
@JsonAutoDetect
@AutoValue
public abstract class IdMappingsDTOV1 {
    private static final String FIELD_STREAMS = "streams";

    @JsonProperty(FIELD_STREAMS)
    public abstract ImmutableMap<String, String> streams();

    @JsonCreator
    public static IdMappingsDTOV1 create(@JsonProperty(FIELD_STREAMS) Map<String, String> streams) {
        // A missing or null streams value becomes an empty map; otherwise the entries are copied,
        // and Guava's copyOf rejects null keys or values.
        return new AutoValue_IdMappingsDTOV1(streams == null ? ImmutableMap.of() : ImmutableMap.copyOf(streams));
    }
}
