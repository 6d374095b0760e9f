/*
 * Holds what is known about one archived index: its identity, document count, timing, time range,
 * id mappings, histograms, segment files, size, shard count and optional mapping. Values are made
 * through Builder, either fresh from builder() or as a changed copy from toBuilder(). Jackson
 * reads JSON through the same Builder, using its annotated setters. The three collection
 * properties have no plain setter: callers add to them through addSourceHistogram,
 * addStreamHistogram and addSegments, which feed Guava builders held by the generated builder.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * The metadata of one archived index. Its implementation is the committed
 * AutoValue_IndexArchiveMetadata; the JSON keys are the ones of the stored form
 * (ArchiveMetadataDTOV4), and reading JSON goes through the nested Builder.
 */
@JsonAutoDetect
@JsonDeserialize(builder = AutoValue_IndexArchiveMetadata.Builder.class)
public abstract class IndexArchiveMetadata {
    /**
     * JSON keys of the stored form; renaming one breaks reading metadata that was already written.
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
    public abstract IdMappings idMappings();

    @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
    public abstract long histogramBucketSize();

    /**
     * Maps each DateTime to counts per key; both levels are immutable, and the inner maps are
     * copies made when they were added.
     */
    @JsonProperty(FIELD_SOURCE_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram();

    @JsonProperty(FIELD_STREAM_HISTOGRAM)
    public abstract ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram();

    @JsonProperty(FIELD_SEGMENTS)
    public abstract ImmutableSet<IndexArchiveSegment> segments();

    @JsonProperty(FIELD_INDEX_SIZE)
    public abstract long indexSize();

    @JsonProperty(FIELD_INDEX_SHARD_COUNT)
    public abstract long indexShardCount();

    @JsonProperty(FIELD_INDEX_MAPPING)
    @Nullable
    public abstract String indexMapping();

    /**
     * Returns a builder holding this value's properties, for making a changed copy.
     */
    public abstract Builder toBuilder();

    public static Builder builder() {
        return new AutoValue_IndexArchiveMetadata.Builder();
    }

    /**
     * Abstract builder implemented by the generated class; its annotated setters double as the
     * JSON properties Jackson sets when reading.
     */
    public abstract static class Builder {
        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract Builder archiveId(String archiveId);

        @JsonProperty(FIELD_INDEX_NAME)
        public abstract Builder indexName(String indexName);

        @JsonProperty(FIELD_DOCUMENT_COUNT)
        public abstract Builder documentCount(long documentCount);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_CREATION_DURATION)
        public abstract Builder creationDuration(Duration creationDuration);

        @JsonProperty(FIELD_TIMESTAMP_MIN)
        public abstract Builder timestampMin(DateTime timestampMin);

        @JsonProperty(FIELD_TIMESTAMP_MAX)
        public abstract Builder timestampMax(DateTime timestampMax);

        @JsonProperty(FIELD_ID_MAPPINGS)
        public abstract Builder idMappings(IdMappings idMappings);

        @JsonProperty(FIELD_HISTOGRAM_BUCKET_SIZE)
        public abstract Builder histogramBucketSize(long histogramBucketSize);

        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder();

        /**
         * Adds each entry to the accumulated source histogram, copying every inner map, so calling
         * it twice accumulates. Guava's ImmutableMap.Builder rejects a timestamp added twice and
         * copyOf rejects null keys or counts. For example, adding {t1:{a:1}} and then {t1:{b:2}}
         * fails with IllegalArgumentException.
         */
        @JsonProperty(FIELD_SOURCE_HISTOGRAM)
        public Builder addSourceHistogram(Map<DateTime, ? extends Map<String, Long>> sourceHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : sourceHistogram.entrySet()) {
                sourceHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        abstract ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder();

        /**
         * Same accumulation as addSourceHistogram, applied to the stream histogram, with the same
         * duplicate-timestamp and null rules.
         */
        @JsonProperty(FIELD_STREAM_HISTOGRAM)
        public Builder addStreamHistogram(Map<DateTime, ? extends Map<String, Long>> streamHistogram) {
            for (Map.Entry<DateTime, ? extends Map<String, Long>> entry : streamHistogram.entrySet()) {
                streamHistogramBuilder().put(entry.getKey(), ImmutableMap.copyOf(entry.getValue()));
            }
            return this;
        }

        abstract ImmutableSet.Builder<IndexArchiveSegment> segmentsBuilder();

        /**
         * Adds to the accumulated segment set. IndexArchiveSegment compares by path, size and
         * compression type, so equal segments are kept once; adding the same two-segment set twice
         * still yields two segments.
         */
        @JsonProperty(FIELD_SEGMENTS)
        public Builder addSegments(Set<IndexArchiveSegment> segments) {
            segmentsBuilder().addAll(segments);
            return this;
        }

        @JsonProperty(FIELD_INDEX_SIZE)
        public abstract Builder indexSize(long indexSize);

        @JsonProperty(FIELD_INDEX_SHARD_COUNT)
        public abstract Builder indexShardCount(long indexShardCount);

        @JsonProperty(FIELD_INDEX_MAPPING)
        public abstract Builder indexMapping(String indexMapping);

        public abstract IndexArchiveMetadata build();
    }
}
