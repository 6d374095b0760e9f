/*
 * Holds the cluster-wide data warehouse settings as Jackson reads them from stored config,
 * skipping unknown properties. The canonical constructor fills in only a missing optimize
 * interval; numeric fields absent from the stored form read as 0 and flags as false. The
 * one-argument constructor gives a config for a chosen backend with every default.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;

import javax.annotation.Nullable;

/**
 * The cluster-wide data warehouse settings, kept in the cluster config. A null or blank active
 * backend means the data warehouse is disabled.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseConfig(@JsonProperty("active_backend") @Nullable String activeBackend,
                                  @JsonProperty("iceberg_target_file_size") long icebergTargetFileSize,
                                  @JsonProperty("optimize_job_enabled") boolean optimizeJobEnabled,
                                  @JsonProperty("optimize_job_interval") Duration optimizeJobInterval,
                                  @JsonProperty("parallel_retrieval_enabled") boolean parallelRetrievalEnabled,
                                  @JsonProperty("retrieval_bulk_batch_size") long retrievalBulkBatchSize,
                                  @JsonProperty("retrieval_convert_batch_size") long retrievalConvertBatchSize,
                                  @JsonProperty("retrieval_convert_threads") long retrievalConvertThreads,
                                  @JsonProperty("retrieval_inflight_requests") long retrievalInflightRequests) {
    /**
     * 512 MiB, that is 512 × 1024 × 1024 = 536,870,912 bytes.
     */
    public static final long DEFAULT_ICEBERG_TARGET_FILE_SIZE = 512L * 1024 * 1024;
    public static final Duration DEFAULT_OPTIMIZE_JOB_INTERVAL = Duration.ofDays(1);
    public static final long DEFAULT_RETRIEVAL_BULK_BATCH_SIZE = 500;
    public static final long DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE = 100;
    public static final long DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS = 2;

    /**
     * Only the interval is defaulted here; a stored config without the target file size or batch
     * sizes keeps 0 for them.
     */
    @JsonCreator
    public DataWarehouseConfig {
        if (optimizeJobInterval == null) {
            optimizeJobInterval = DEFAULT_OPTIMIZE_JOB_INTERVAL;
        }
    }

    /**
     * The given active backend with the default settings.
     */
    public DataWarehouseConfig(@Nullable String activeBackend) {
        // Turns the optimize job on and parallel retrieval off, and sets zero convert threads, the
        // one setting with no named default.
        this(activeBackend, DEFAULT_ICEBERG_TARGET_FILE_SIZE, true, DEFAULT_OPTIMIZE_JOB_INTERVAL, false,
                DEFAULT_RETRIEVAL_BULK_BATCH_SIZE, DEFAULT_RETRIEVAL_CONVERT_BATCH_SIZE, 0, DEFAULT_RETRIEVAL_INFLIGHT_REQUESTS);
    }
}
