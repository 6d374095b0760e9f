/*
 * Holds one archived index's metadata as an immutable value whose accessors carry the snake_case
 * JSON names used by Jackson, and assembles it through a nested mutable Builder. Callers set
 * properties on the Builder, or seed it from an existing value through toBuilder, and then call
 * build(), which validates required properties and passes everything to the private constructor.
 * The Builder tracks reference properties by null and the four primitive long properties by bits
 * in a byte mask. The two histograms and the segment set can be supplied either as a finished
 * immutable collection or filled through a lazily created collection builder, and build() picks
 * whichever is present.
 */
package org.zennoren.plugins.archive.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

import org.joda.time.Duration;

/**
 * Concrete immutable implementation of IndexArchiveMetadata; every field is final and set once by
 * the constructor, which only the nested Builder calls.
 */
final class AutoValue_IndexArchiveMetadata extends IndexArchiveMetadata {

  private final String archiveId;

  private final String indexName;

  /**
   * Primitive longs cannot be null, so the Builder records whether they were set in a bit mask
   * instead of by a null check.
   */
  private final long documentCount;

  private final org.joda.time.DateTime createdAt;

  private final Duration creationDuration;

  private final org.joda.time.DateTime timestampMin;

  private final org.joda.time.DateTime timestampMax;

  private final IdMappings idMappings;

  private final long histogramBucketSize;

  /**
   * Maps each DateTime key to a String-to-Long map; build() substitutes an empty map when none was
   * given, so this field is not null for instances built by the Builder.
   */
  private final ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogram;

  private final ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogram;

  private final ImmutableSet<IndexArchiveSegment> segments;

  private final long indexSize;

  private final long indexShardCount;

  /**
   * The only property allowed to be null: the Builder neither rejects null here nor lists it as
   * missing, and equals and hashCode handle the null case.
   */
  @Nullable
  private final String indexMapping;

  /**
   * Stores arguments without checking them; the Builder's build() is where null and unset values
   * are rejected.
   */
  private AutoValue_IndexArchiveMetadata(
      String archiveId,
      String indexName,
      long documentCount,
      org.joda.time.DateTime createdAt,
      Duration creationDuration,
      org.joda.time.DateTime timestampMin,
      org.joda.time.DateTime timestampMax,
      IdMappings idMappings,
      long histogramBucketSize,
      ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<IndexArchiveSegment> segments,
      long indexSize,
      long indexShardCount,
      @Nullable String indexMapping) {
    this.archiveId = archiveId;
    this.indexName = indexName;
    this.documentCount = documentCount;
    this.createdAt = createdAt;
    this.creationDuration = creationDuration;
    this.timestampMin = timestampMin;
    this.timestampMax = timestampMax;
    this.idMappings = idMappings;
    this.histogramBucketSize = histogramBucketSize;
    this.sourceHistogram = sourceHistogram;
    this.streamHistogram = streamHistogram;
    this.segments = segments;
    this.indexSize = indexSize;
    this.indexShardCount = indexShardCount;
    this.indexMapping = indexMapping;
  }

  /**
   * Each accessor's JsonProperty name sets the JSON key used when Jackson serializes this value,
   * for example archive_id for archiveId.
   */
  @Override
  @JsonProperty("archive_id")
  public String archiveId() {
    return archiveId;
  }

  @Override
  @JsonProperty("index_name")
  public String indexName() {
    return indexName;
  }

  @Override
  @JsonProperty("document_count")
  public long documentCount() {
    return documentCount;
  }

  @Override
  @JsonProperty("created_at")
  public org.joda.time.DateTime createdAt() {
    return createdAt;
  }

  @Override
  @JsonProperty("creation_duration")
  public Duration creationDuration() {
    return creationDuration;
  }

  @Override
  @JsonProperty("timestamp_min")
  public org.joda.time.DateTime timestampMin() {
    return timestampMin;
  }

  @Override
  @JsonProperty("timestamp_max")
  public org.joda.time.DateTime timestampMax() {
    return timestampMax;
  }

  @Override
  @JsonProperty("id_mappings")
  public IdMappings idMappings() {
    return idMappings;
  }

  @Override
  @JsonProperty("histogram_bucket_size")
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @Override
  @JsonProperty("source_histogram")
  public ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogram() {
    return sourceHistogram;
  }

  @Override
  @JsonProperty("stream_histogram")
  public ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogram() {
    return streamHistogram;
  }

  @Override
  @JsonProperty("segments")
  public ImmutableSet<IndexArchiveSegment> segments() {
    return segments;
  }

  @Override
  @JsonProperty("index_size")
  public long indexSize() {
    return indexSize;
  }

  @Override
  @JsonProperty("index_shard_count")
  public long indexShardCount() {
    return indexShardCount;
  }

  @Override
  @JsonProperty("index_mapping")
  @Nullable
  public String indexMapping() {
    return indexMapping;
  }

  @Override
  public String toString() {
    // Lists every property, including the full histogram maps and segment set, so the string can
    // be long for archives with many buckets or segments.
    return "IndexArchiveMetadata{"
        + "archiveId=" + archiveId + ", "
        + "indexName=" + indexName + ", "
        + "documentCount=" + documentCount + ", "
        + "createdAt=" + createdAt + ", "
        + "creationDuration=" + creationDuration + ", "
        + "timestampMin=" + timestampMin + ", "
        + "timestampMax=" + timestampMax + ", "
        + "idMappings=" + idMappings + ", "
        + "histogramBucketSize=" + histogramBucketSize + ", "
        + "sourceHistogram=" + sourceHistogram + ", "
        + "streamHistogram=" + streamHistogram + ", "
        + "segments=" + segments + ", "
        + "indexSize=" + indexSize + ", "
        + "indexShardCount=" + indexShardCount + ", "
        + "indexMapping=" + indexMapping
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any IndexArchiveMetadata, not only this class, and reads the other side through its
    // accessors, so equality works across implementations of the abstract type.
    if (o instanceof IndexArchiveMetadata) {
      IndexArchiveMetadata that = (IndexArchiveMetadata) o;
      // Non-null reference fields are compared with equals directly; only indexMapping needs the
      // null-aware comparison at the end.
      return this.archiveId.equals(that.archiveId())
          && this.indexName.equals(that.indexName())
          && this.documentCount == that.documentCount()
          && this.createdAt.equals(that.createdAt())
          && this.creationDuration.equals(that.creationDuration())
          && this.timestampMin.equals(that.timestampMin())
          && this.timestampMax.equals(that.timestampMax())
          && this.idMappings.equals(that.idMappings())
          && this.histogramBucketSize == that.histogramBucketSize()
          && this.sourceHistogram.equals(that.sourceHistogram())
          && this.streamHistogram.equals(that.streamHistogram())
          && this.segments.equals(that.segments())
          && this.indexSize == that.indexSize()
          && this.indexShardCount == that.indexShardCount()
          && (this.indexMapping == null ? that.indexMapping() == null : this.indexMapping.equals(that.indexMapping()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each property in declaration order by multiplying by 1000003 and XORing in the
    // property's hash, so equal values always give equal hashes, as equals requires.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.archiveId.hashCode();
    h$ *= 1000003;
    h$ ^= this.indexName.hashCode();
    h$ *= 1000003;
    // A long is reduced to an int by XORing its high and low 32-bit halves; for documentCount =
    // 2^32 + 5 the high half is 1, giving (int)(2^32 + 4) = 4.
    h$ ^= (int) ((this.documentCount >>> 32) ^ this.documentCount);
    h$ *= 1000003;
    h$ ^= this.createdAt.hashCode();
    h$ *= 1000003;
    h$ ^= this.creationDuration.hashCode();
    h$ *= 1000003;
    h$ ^= this.timestampMin.hashCode();
    h$ *= 1000003;
    h$ ^= this.timestampMax.hashCode();
    h$ *= 1000003;
    h$ ^= this.idMappings.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.histogramBucketSize >>> 32) ^ this.histogramBucketSize);
    h$ *= 1000003;
    h$ ^= this.sourceHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamHistogram.hashCode();
    h$ *= 1000003;
    h$ ^= this.segments.hashCode();
    h$ *= 1000003;
    h$ ^= (int) ((this.indexSize >>> 32) ^ this.indexSize);
    h$ *= 1000003;
    h$ ^= (int) ((this.indexShardCount >>> 32) ^ this.indexShardCount);
    h$ *= 1000003;
    // A null indexMapping contributes 0, matching equals, which treats two nulls as equal.
    h$ ^= (this.indexMapping == null) ? 0 : this.indexMapping.hashCode();
    return h$;
  }

  @Override
  public IndexArchiveMetadata.Builder toBuilder() {
    // Starts a Builder already holding this value's properties, so a caller can change a few and
    // call build() again.
    return new AutoValue_IndexArchiveMetadata.Builder(this);
  }

  /**
   * Mutable and not synchronized; one instance is meant to be filled and built by a single caller.
   */
  static final class Builder extends IndexArchiveMetadata.Builder {
    private String archiveId;
    private String indexName;
    private long documentCount;
    private org.joda.time.DateTime createdAt;
    private Duration creationDuration;
    private org.joda.time.DateTime timestampMin;
    private org.joda.time.DateTime timestampMax;
    private IdMappings idMappings;
    private long histogramBucketSize;
    /**
     * Each collection property has two fields, a finished immutable collection and a lazy builder;
     * at most one of the pair is non-null after its builder accessor has run.
     */
    private ImmutableMap.Builder<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder;
    private ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.Builder<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogramBuilder;
    private ImmutableMap<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.Builder<IndexArchiveSegment> segmentsBuilder;
    private ImmutableSet<IndexArchiveSegment> segments;
    private long indexSize;
    private long indexShardCount;
    private String indexMapping;
    /**
     * Bit mask of set primitive properties: 1 documentCount, 2 histogramBucketSize, 4 indexSize, 8
     * indexShardCount; all four set gives 15.
     */
    private byte set$0;

    Builder() {
    }

    /**
     * Copies every property from source; the collections are kept as finished immutable values and
     * only turned into builders if a builder accessor is called later.
     */
    Builder(IndexArchiveMetadata source) {
      this.archiveId = source.archiveId();
      this.indexName = source.indexName();
      this.documentCount = source.documentCount();
      this.createdAt = source.createdAt();
      this.creationDuration = source.creationDuration();
      this.timestampMin = source.timestampMin();
      this.timestampMax = source.timestampMax();
      this.idMappings = source.idMappings();
      this.histogramBucketSize = source.histogramBucketSize();
      this.sourceHistogram = source.sourceHistogram();
      this.streamHistogram = source.streamHistogram();
      this.segments = source.segments();
      this.indexSize = source.indexSize();
      this.indexShardCount = source.indexShardCount();
      this.indexMapping = source.indexMapping();
      // A source value always has all four primitive properties, so every mask bit is set at once.
      this.set$0 = (byte) 15;
    }

    @Override
    public IndexArchiveMetadata.Builder archiveId(String archiveId) {
      // Rejects null immediately, so a required reference property is null at build() time only if
      // its setter was never called.
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Marks documentCount as set; any long, including zero or negative, is accepted without
      // checks.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder createdAt(org.joda.time.DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder timestampMin(org.joda.time.DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder timestampMax(org.joda.time.DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder idMappings(IdMappings idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    ImmutableMap.Builder<org.joda.time.DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // Creates the builder on first call; later calls return the same builder, so entries added
      // through it accumulate.
      if (sourceHistogramBuilder == null) {
        if (sourceHistogram == null) {
          sourceHistogramBuilder = ImmutableMap.builder();
        } else {
          // When a finished map is already held, as after toBuilder, its entries are copied into
          // the new builder and the map field is cleared, leaving the builder as the one source
          // that build() reads.
          sourceHistogramBuilder = ImmutableMap.builder();
          sourceHistogramBuilder.putAll(sourceHistogram);
          sourceHistogram = null;
        }
      }
      return sourceHistogramBuilder;
    }

    @Override
    ImmutableMap.Builder<org.joda.time.DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      if (streamHistogramBuilder == null) {
        if (streamHistogram == null) {
          streamHistogramBuilder = ImmutableMap.builder();
        } else {
          streamHistogramBuilder = ImmutableMap.builder();
          streamHistogramBuilder.putAll(streamHistogram);
          streamHistogram = null;
        }
      }
      return streamHistogramBuilder;
    }

    @Override
    ImmutableSet.Builder<IndexArchiveSegment> segmentsBuilder() {
      if (segmentsBuilder == null) {
        if (segments == null) {
          segmentsBuilder = ImmutableSet.builder();
        } else {
          segmentsBuilder = ImmutableSet.builder();
          // Same hand-over as the histograms: existing segments move into the set builder and the
          // plain field is cleared.
          segmentsBuilder.addAll(segments);
          segments = null;
        }
      }
      return segmentsBuilder;
    }

    @Override
    public IndexArchiveMetadata.Builder indexSize(long indexSize) {
      this.indexSize = indexSize;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public IndexArchiveMetadata.Builder indexShardCount(long indexShardCount) {
      this.indexShardCount = indexShardCount;
      set$0 |= (byte) 8;
      return this;
    }

    /**
     * No null check, because indexMapping is optional.
     */
    @Override
    public IndexArchiveMetadata.Builder indexMapping(String indexMapping) {
      this.indexMapping = indexMapping;
      return this;
    }

    @Override
    public IndexArchiveMetadata build() {
      // Prefers the collection builder when one exists; otherwise keeps a supplied collection, or
      // uses an empty one when neither was given.
      if (sourceHistogramBuilder != null) {
        // buildOrThrow throws IllegalArgumentException if the same DateTime key was put twice,
        // instead of keeping either entry.
        this.sourceHistogram = sourceHistogramBuilder.buildOrThrow();
      } else if (sourceHistogram == null) {
        this.sourceHistogram = ImmutableMap.of();
      }
      if (streamHistogramBuilder != null) {
        this.streamHistogram = streamHistogramBuilder.buildOrThrow();
      } else if (streamHistogram == null) {
        this.streamHistogram = ImmutableMap.of();
      }
      if (segmentsBuilder != null) {
        // ImmutableSet's builder drops duplicate segments rather than failing, unlike the map
        // builders above.
        this.segments = segmentsBuilder.build();
      } else if (segments == null) {
        this.segments = ImmutableSet.of();
      }
      // Checks the four primitive bits and the seven required references; indexMapping and the
      // collections are not required, since collections were defaulted just above.
      if (set$0 == 15
          && archiveId != null
          && indexName != null
          && createdAt != null
          && creationDuration != null
          && timestampMin != null
          && timestampMax != null
          && idMappings != null) {
        return new AutoValue_IndexArchiveMetadata(
            this.archiveId,
            this.indexName,
            this.documentCount,
            this.createdAt,
            this.creationDuration,
            this.timestampMin,
            this.timestampMax,
            this.idMappings,
            this.histogramBucketSize,
            this.sourceHistogram,
            this.streamHistogram,
            this.segments,
            this.indexSize,
            this.indexShardCount,
            this.indexMapping);
      }
      // Only reached when a required property is absent; each missing one is appended with a
      // leading space, in declaration order.
      StringBuilder missing = new StringBuilder();
      if (archiveId == null) {
        missing.append(" archiveId");
      }
      if (indexName == null) {
        missing.append(" indexName");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" documentCount");
      }
      if (createdAt == null) {
        missing.append(" createdAt");
      }
      if (creationDuration == null) {
        missing.append(" creationDuration");
      }
      if (timestampMin == null) {
        missing.append(" timestampMin");
      }
      if (timestampMax == null) {
        missing.append(" timestampMax");
      }
      if (idMappings == null) {
        missing.append(" idMappings");
      }
      if ((set$0 & 2) == 0) {
        missing.append(" histogramBucketSize");
      }
      if ((set$0 & 4) == 0) {
        missing.append(" indexSize");
      }
      if ((set$0 & 8) == 0) {
        missing.append(" indexShardCount");
      }
      // For example, a builder given only archiveId and documentCount fails with a message that
      // begins with indexName createdAt and ends with histogramBucketSize indexSize
      // indexShardCount.
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
