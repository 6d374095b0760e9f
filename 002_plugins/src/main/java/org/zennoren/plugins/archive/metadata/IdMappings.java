package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Maps the stream ids found in an archived index to the stream titles they had when it was
 * archived, so the stream histogram stays readable after a stream is renamed or deleted.
 */
@JsonAutoDetect
@AutoValue
public abstract class IdMappings {
    private static final String FIELD_STREAMS = "streams";

    @JsonProperty(FIELD_STREAMS)
    public abstract ImmutableMap<String, String> streams();

    @JsonCreator
    public static IdMappings create(@JsonProperty(FIELD_STREAMS) Map<String, String> streams) {
        return new AutoValue_IdMappings(streams == null ? ImmutableMap.of() : ImmutableMap.copyOf(streams));
    }
}
