/*
 * Concrete immutable value class behind ArchiveMetadataDTOV4. A private constructor stores fifteen
 * final fields, the accessors return them unchanged, and equals, hashCode and toString cover every
 * property. Instances are made only by the nested Builder. It rejects nulls as each reference
 * setter is called, and it records the four primitive properties in a bit mask because a long
 * cannot show that it was never set. In build(), it first turns the collection builders into
 * immutable collections and then checks that every required property was supplied, before calling
 * the constructor.
 */
package org.zennoren.plugins.archive.metadata.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.Duration;

final class AutoValue_ArchiveMetadataDTOV4 extends ArchiveMetadataDTOV4 {

  private final String archiveId;

  private final String indexName;

  private final long documentCount;

  private final DateTime createdAt;

  private final Duration creationDuration;

  private final DateTime timestampMin;

  private final DateTime timestampMax;

  private final IdMappingsDTOV1 idMappings;

  private final long histogramBucketSize;

  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;

  private final ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;

  private final ImmutableSet<ArchiveSegmentDTOV3> segments;

  private final long indexSize;

  private final long indexShardCount;

  /**
   * The only field allowed to be null. Every other reference field is guaranteed non-null by the
   * Builder.
   */
  @Nullable
  private final String indexMapping;

  /**
   * Performs no checks of its own. It relies on build() having rejected nulls for every field
   * except indexMapping, and on the collections already being immutable.
   */
  private AutoValue_ArchiveMetadataDTOV4(
      String archiveId,
      String indexName,
      long documentCount,
      DateTime createdAt,
      Duration creationDuration,
      DateTime timestampMin,
      DateTime timestampMax,
      IdMappingsDTOV1 idMappings,
      long histogramBucketSize,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram,
      ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram,
      ImmutableSet<ArchiveSegmentDTOV3> segments,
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
   * These literal keys must stay equal to the FIELD_ constants in ArchiveMetadataDTOV4, or the
   * written JSON would stop matching what the Builder reads.
   */
  @JsonProperty("archive_id")
  @Override
  public String archiveId() {
    return archiveId;
  }

  @JsonProperty("index_name")
  @Override
  public String indexName() {
    return indexName;
  }

  @JsonProperty("document_count")
  @Override
  public long documentCount() {
    return documentCount;
  }

  @JsonProperty("created_at")
  @Override
  public DateTime createdAt() {
    return createdAt;
  }

  @JsonProperty("creation_duration")
  @Override
  public Duration creationDuration() {
    return creationDuration;
  }

  @JsonProperty("timestamp_min")
  @Override
  public DateTime timestampMin() {
    return timestampMin;
  }

  @JsonProperty("timestamp_max")
  @Override
  public DateTime timestampMax() {
    return timestampMax;
  }

  @JsonProperty("id_mappings")
  @Override
  public IdMappingsDTOV1 idMappings() {
    return idMappings;
  }

  @JsonProperty("histogram_bucket_size")
  @Override
  public long histogramBucketSize() {
    return histogramBucketSize;
  }

  @JsonProperty("source_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram() {
    return sourceHistogram;
  }

  @JsonProperty("stream_histogram")
  @Override
  public ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram() {
    return streamHistogram;
  }

  @JsonProperty("segments")
  @Override
  public ImmutableSet<ArchiveSegmentDTOV3> segments() {
    return segments;
  }

  @JsonProperty("index_size")
  @Override
  public long indexSize() {
    return indexSize;
  }

  @JsonProperty("index_shard_count")
  @Override
  public long indexShardCount() {
    return indexShardCount;
  }

  @JsonProperty("index_mapping")
  @Nullable
  @Override
  public String indexMapping() {
    return indexMapping;
  }

  /**
   * Lists every property in declaration order and prints "null" for an absent indexMapping.
   * Histograms and segments print their full contents, so the result grows with the archive
   * metadata.
   */
  @Override
  public String toString() {
    return "ArchiveMetadataDTOV4{"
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
    // Accepts any ArchiveMetadataDTOV4 and reads the other side through its accessors, not its
    // fields. The long properties compare with ==, the other references with equals, and
    // indexMapping treats two nulls as equal.
    if (o instanceof ArchiveMetadataDTOV4) {
      ArchiveMetadataDTOV4 that = (ArchiveMetadataDTOV4) o;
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
    // Starts at 1, then for each property in declaration order multiplies by 1000003 and XORs in
    // that property's hash. Each long is folded to an int as (x >>> 32) ^ x. For example,
    // documentCount 4294967297 has high and low words both 1, so it contributes 0. A null
    // indexMapping also contributes 0, matching equals.
    int h = 1;
    h *= 1000003;
    h ^= this.archiveId.hashCode();
    h *= 1000003;
    h ^= this.indexName.hashCode();
    h *= 1000003;
    h ^= (int) ((this.documentCount >>> 32) ^ this.documentCount);
    h *= 1000003;
    h ^= this.createdAt.hashCode();
    h *= 1000003;
    h ^= this.creationDuration.hashCode();
    h *= 1000003;
    h ^= this.timestampMin.hashCode();
    h *= 1000003;
    h ^= this.timestampMax.hashCode();
    h *= 1000003;
    h ^= this.idMappings.hashCode();
    h *= 1000003;
    h ^= (int) ((this.histogramBucketSize >>> 32) ^ this.histogramBucketSize);
    h *= 1000003;
    h ^= this.sourceHistogram.hashCode();
    h *= 1000003;
    h ^= this.streamHistogram.hashCode();
    h *= 1000003;
    h ^= this.segments.hashCode();
    h *= 1000003;
    h ^= (int) ((this.indexSize >>> 32) ^ this.indexSize);
    h *= 1000003;
    h ^= (int) ((this.indexShardCount >>> 32) ^ this.indexShardCount);
    h *= 1000003;
    h ^= (this.indexMapping == null) ? 0 : this.indexMapping.hashCode();
    return h;
  }

  /**
   * Holds mutable state until build(). Every setter returns the same instance so calls can be
   * chained.
   */
  static final class Builder extends ArchiveMetadataDTOV4.Builder {
    private String archiveId;
    private String indexName;
    private long documentCount;
    private DateTime createdAt;
    private Duration creationDuration;
    private DateTime timestampMin;
    private DateTime timestampMax;
    private IdMappingsDTOV1 idMappings;
    private long histogramBucketSize;
    /**
     * The $-suffixed field is the lazily created collection builder. The plain field beside it is
     * assigned only inside build(), from that builder or as an empty collection.
     */
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder$;
    private ImmutableMap<DateTime, ImmutableMap<String, Long>> sourceHistogram;
    private ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder$;
    private ImmutableMap<DateTime, ImmutableMap<String, Long>> streamHistogram;
    private ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder$;
    private ImmutableSet<ArchiveSegmentDTOV3> segments;
    private long indexSize;
    private long indexShardCount;
    private String indexMapping;
    /**
     * Bit mask of which primitive properties were set: 1 for documentCount, 2 for
     * histogramBucketSize, 4 for indexSize and 8 for indexShardCount. A long defaults to 0, so the
     * mask is the only way to tell "unset" from an explicit 0. With all four set, the value is 15.
     */
    private byte set$0;

    @Override
    public ArchiveMetadataDTOV4.Builder archiveId(String archiveId) {
      // Fails at the call, not later in build(), so the stack trace points at the code that passed
      // null. The other reference setters follow the same rule, except indexMapping.
      if (archiveId == null) {
        throw new NullPointerException("Null archiveId");
      }
      this.archiveId = archiveId;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexName(String indexName) {
      if (indexName == null) {
        throw new NullPointerException("Null indexName");
      }
      this.indexName = indexName;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder documentCount(long documentCount) {
      this.documentCount = documentCount;
      // Marks documentCount as supplied even when the value is 0. The other primitive setters set
      // their own bits the same way.
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder createdAt(DateTime createdAt) {
      if (createdAt == null) {
        throw new NullPointerException("Null createdAt");
      }
      this.createdAt = createdAt;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder creationDuration(Duration creationDuration) {
      if (creationDuration == null) {
        throw new NullPointerException("Null creationDuration");
      }
      this.creationDuration = creationDuration;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder timestampMin(DateTime timestampMin) {
      if (timestampMin == null) {
        throw new NullPointerException("Null timestampMin");
      }
      this.timestampMin = timestampMin;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder timestampMax(DateTime timestampMax) {
      if (timestampMax == null) {
        throw new NullPointerException("Null timestampMax");
      }
      this.timestampMax = timestampMax;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder idMappings(IdMappingsDTOV1 idMappings) {
      if (idMappings == null) {
        throw new NullPointerException("Null idMappings");
      }
      this.idMappings = idMappings;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder histogramBucketSize(long histogramBucketSize) {
      this.histogramBucketSize = histogramBucketSize;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> sourceHistogramBuilder() {
      // Created on first use, so a builder that never receives histogram entries falls back to
      // ImmutableMap.of() in build(). The stream histogram and segments builders below follow the
      // same pattern.
      if (sourceHistogramBuilder$ == null) {
        sourceHistogramBuilder$ = ImmutableMap.builder();
      }
      return sourceHistogramBuilder$;
    }

    @Override
    ImmutableMap.Builder<DateTime, ImmutableMap<String, Long>> streamHistogramBuilder() {
      if (streamHistogramBuilder$ == null) {
        streamHistogramBuilder$ = ImmutableMap.builder();
      }
      return streamHistogramBuilder$;
    }

    @Override
    ImmutableSet.Builder<ArchiveSegmentDTOV3> segmentsBuilder() {
      if (segmentsBuilder$ == null) {
        segmentsBuilder$ = ImmutableSet.builder();
      }
      return segmentsBuilder$;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexSize(long indexSize) {
      this.indexSize = indexSize;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexShardCount(long indexShardCount) {
      this.indexShardCount = indexShardCount;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4.Builder indexMapping(String indexMapping) {
      // No null check, because this property is optional. Passing null clears any earlier value.
      this.indexMapping = indexMapping;
      return this;
    }

    @Override
    public ArchiveMetadataDTOV4 build() {
      // When any add call created the map builder, buildOrThrow produces the map and throws
      // IllegalArgumentException on a repeated DateTime key. The builder is kept afterwards, so a
      // second build() call includes entries added in between.
      if (sourceHistogramBuilder$ != null) {
        sourceHistogram = sourceHistogramBuilder$.buildOrThrow();
      } else if (sourceHistogram == null) {
        sourceHistogram = ImmutableMap.of();
      }
      if (streamHistogramBuilder$ != null) {
        streamHistogram = streamHistogramBuilder$.buildOrThrow();
      } else if (streamHistogram == null) {
        streamHistogram = ImmutableMap.of();
      }
      // ImmutableSet.Builder drops duplicate segments instead of throwing, unlike the map builders
      // above.
      if (segmentsBuilder$ != null) {
        segments = segmentsBuilder$.build();
      } else if (segments == null) {
        segments = ImmutableSet.of();
      }
      // Takes the success path only when all four mask bits are set (1+2+4+8 = 15) and all seven
      // required references are non-null.
      if (set$0 == 15
          && archiveId != null
          && indexName != null
          && createdAt != null
          && creationDuration != null
          && timestampMin != null
          && timestampMax != null
          && idMappings != null) {
        return new AutoValue_ArchiveMetadataDTOV4(
            archiveId,
            indexName,
            documentCount,
            createdAt,
            creationDuration,
            timestampMin,
            timestampMax,
            idMappings,
            histogramBucketSize,
            sourceHistogram,
            streamHistogram,
            segments,
            indexSize,
            indexShardCount,
            indexMapping);
      }
      // Otherwise collects every missing property, in declaration order, each with a leading
      // space. For example, a builder missing indexName and indexSize throws "Missing required
      // properties: indexName indexSize".
      StringBuilder missing = new StringBuilder();
      if (archiveId == null) {
        missing.append(" archiveId");
      }
      if (indexName == null) {
        missing.append(" indexName");
      }
      // A primitive counts as missing when its bit in set$0 is clear. Its value is never checked,
      // so an explicit 0 still counts as supplied.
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
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
