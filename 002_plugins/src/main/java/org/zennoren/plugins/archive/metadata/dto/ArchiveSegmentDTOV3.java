/*
 * Jackson-readable stored record of one archive segment file: its path, size and compression type,
 * under the same keys as IndexArchiveSegment.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

/**
 * Stored form of one archive segment file.
 */
@JsonAutoDetect
@AutoValue
public abstract class ArchiveSegmentDTOV3 {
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
    public static ArchiveSegmentDTOV3 create(@JsonProperty(FIELD_PATH) String path,
                                             @JsonProperty(FIELD_SIZE) long size,
                                             @JsonProperty(FIELD_COMPRESSION_TYPE) String compressionType) {
        // Passes compressionType through as given, without the default to none that
        // IndexArchiveSegment.create applies; AutoValue refuses a null path or compression type.
        return new AutoValue_ArchiveSegmentDTOV3(path, size, compressionType);
    }
}
