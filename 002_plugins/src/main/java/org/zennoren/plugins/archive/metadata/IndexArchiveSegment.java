package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * One file of an archived index: its path relative to the archive's directory, its size in bytes
 * and how it is compressed ("none" or "gzip"). A segment holds one JSON document per line.
 */
@JsonAutoDetect
@AutoValue
public abstract class IndexArchiveSegment {
    public static final String COMPRESSION_NONE = "none";
    public static final String COMPRESSION_GZIP = "gzip";

    private static final String FIELD_PATH = "path";
    private static final String FIELD_SIZE = "size";
    private static final String FIELD_COMPRESSION_TYPE = "compression_type";

    @JsonProperty(FIELD_PATH)
    public abstract String path();

    @JsonProperty(FIELD_SIZE)
    public abstract long size();

    @JsonProperty(FIELD_COMPRESSION_TYPE)
    public abstract String compressionType();

    @JsonCreator
    public static IndexArchiveSegment create(@JsonProperty(FIELD_PATH) String path,
                                             @JsonProperty(FIELD_SIZE) long size,
                                             @JsonProperty(FIELD_COMPRESSION_TYPE) String compressionType) {
        return new AutoValue_IndexArchiveSegment(path, size, compressionType == null ? COMPRESSION_NONE : compressionType);
    }
}
