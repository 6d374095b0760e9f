/*
 * Defines the immutable archive metadata record and how it maps to JSON. Each abstract accessor is
 * tied to a snake_case key that Jackson writes. Reading JSON goes through the nested Builder named
 * in @JsonDeserialize, whose methods carry the same keys. The histogram and segment keys have no
 * plain setters: Jackson hands the whole JSON object or array to the add methods, which fold it
 * into lazily created collection builders. Callers use builder(), set every required property and
 * then build(). indexMapping is the only property that may be left null.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = AutoValue_ArchiveMetadataDTOV4.Builder.class)
public abstract class ArchiveMetadataDTOV4 extends ArchiveMetadataDTO {
    /**
     * These constants are shared by the accessors and the builder methods, so writing and reading
     * use the same JSON keys. Renaming one changes the key in both directions, so JSON written
     * with the old key no longer fills that property.
     */
    private static final String FIELD_ARCHIVE_ID = "archive_id";
    private static final String FIELD_INDEX_NAME = "index_name";
    private static final String FIELD_DOCUMENT_COUNT = "document_count";
    private static final String FIELD_CREATED_AT = "created_at";
    private static final String FIELD_CREATION_DURATION = "creation_duration";
    private static final String FIELD_TIMESTAMP_MIN = "timestamp_min";
    private static final String FIELD_TIMESTAMP_MAX = "timestamp_max";
    private static final String FIELD_ID_MAPPINGS = "id_mappings";
    private static final String FIELD_HISTOGRAM_BUCKET_SIZE = "histogram_bucket_size";
    private static final String FIELD_SOURCE_HISTOGRAM = "source_histogram";
    private static final String FIELD_STREAM_HISTOGRAM = "stream_histogram";
    private static final String FIELD_SEGMENTS = "segments";
    private static final String FIELD_INDEX_SIZE = "index_size";
    private static final String FIELD_INDEX_SHARD_COUNT = "index_shard_count";
    private static final String FIELD_INDEX_MAPPING = "index_mapping";

    @JsonProperty(FIELD_ARCHIVE_ID)
    public abstract String archiveId();

    @JsonProperty(FIELD_INDEX_NAME)
    public abstract String indexName();

    @JsonProperty(FIELD_DOCUMENT_COUNT)
    public abstract long documentCount();

    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @JsonProperty(FIELD_CREATION_DURATION)
    public abstract Duration creationDuration();

    @JsonProperty(FIELD_TIMESTAMP_MIN)
    public abstract DateTime timestampMin();

    @JsonProperty(FIELD_TIMESTAMP_MAX)
    public abstract DateTime timestampMax();

    @JsonProperty(FIELD_ID_MAPPINGS)
    public abstract IdMappingsDTOV1 idMappings();

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    /**
     * Keyed by DateTime, with each value an immutable map from String to Long. The inner maps are
     * the copies made by addSourceHistogram, and the map is empty when no entries were added.
     */
    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    /**
     * Built from the lazily created set builder, so it is never null. It is empty when addSegments
     * was never called.
     */
    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<ArchiveSegmentDTOV3> segments();

    @JsonProperty(FIELD_INDEX_SIZE)
    public abstract long indexSize();

    @JsonProperty(FIELD_INDEX_SHARD_COUNT)
    public abstract long indexShardCount();

    /**
     * This is the only property that build() does not require. A missing JSON key or an explicit
     * null leaves it null, and equals/hashCode handle that case.
     */
    @JsonProperty(FIELD_INDEX_MAPPING)
    @Nullable
    public abstract String indexMapping();

    /**
     * Returns an empty builder with no defaults for the required properties. Only the histograms
     * and segments fall back to empty collections at build().
     */
    public static Builder builder() {
        return new AutoValue_ArchiveMetadataDTOV4.Builder();
    }

    @AutoValue.Builder
    public static abstract class Builder {
        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String archiveId);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long documentCount);

        @JsonProperty(FIELD_INDEX_SIZE)
        public abstract Builder indexSize(long indexSize);

        @JsonProperty(FIELD_INDEX_SHARD_COUNT)
        public abstract Builder indexShardCount(long indexShardCount);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_CREATION_DURATION)
        public abstract Builder creationDuration(Duration creationDuration);

        @JsonProperty(FIELD_TIMESTAMP_MIN)
        public abstract Builder timestampMin(DateTime timestampMin);

        @JsonProperty(FIELD_TIMESTAMP_MAX)
        public abstract Builder timestampMax(DateTime timestampMax);

        @JsonProperty(FIELD_ID_MAPPINGS)
        public abstract Builder idMappings(IdMappingsDTOV1 idMappings);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        /**
         * Left abstract so the implementation can create the map builder on first use.
         * addSourceHistogram copies each inner map with ImmutableMap.copyOf, so later changes to
         * the caller's maps do not reach the result. Repeated calls accumulate entries, and a
         * DateTime key supplied twice makes build() throw IllegalArgumentException. A null key or
         * count throws NullPointerException while copying.
         */
        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();

        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
                sourceHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        /**
         * Works like addSourceHistogram, with the same accumulation and duplicate-key rules, but
         * targets the stream histogram builder.
         */
        @JsonProperty(FIELD_STREAM_HISTOGRAM)
        public Builder addStreamHistogram(Map<DateTime, ? extends Map<String, Long>> streamHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : streamHistogram.entrySet()) {
                streamHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        abstract ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder();

        /**
         * Adds into a set builder, so repeated calls merge their contents. Segments that are equal
         * collapse into one entry instead of failing.
         */
        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<ArchiveSegmentDTOV3> segments) {
            segmentsBuilder().addAll(segments);
            return this;
        }

        @JsonProperty(FIELD_INDEX_MAPPING)
        public abstract Builder indexMapping(String indexMapping);

        /**
         * Throws IllegalStateException naming every required property that was never set.
         */
        public abstract ArchiveMetadataDTOV4 build();
    }
}
