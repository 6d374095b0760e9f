package com.dravator.cli.extract;

import com.ibm.asyncutil.locks.AsyncSemaphore;

import java.util.Optional;

import software.amazon.awssdk.services.s3.S3AsyncClient;

/**
 * Where and how an extract writes its files. File i is named {@code destination + "_" + i}: a
 * path on this machine, or with an S3 target the object key in its bucket.
 */
public class ExtractConfiguration {
    public enum HeaderMode {
        /** no header line */
        NONE,
        /** the column names as the first line of the first file only */
        FIRST_FILE
    }

    /**
     * A bucket that files go to as multipart uploads of partSize bytes, at most as many parts in
     * flight at once as the semaphore has permits.
     */
    public static class S3Target {
        final S3AsyncClient client;
        final String bucket;
        final int partSize;
        final AsyncSemaphore uploadPermits;

        public S3Target(final S3AsyncClient client, final String bucket, final int partSize,
                final AsyncSemaphore uploadPermits) {
            this.client = client;
            this.bucket = bucket;
            this.partSize = partSize;
            this.uploadPermits = uploadPermits;
        }
    }

    private final String destination;
    private final String fieldDelimiter;
    private final String recordDelimiter;
    private final HeaderMode headerMode;
    private final Integer maxRowsPerFile;
    private final Optional<S3Target> s3;
    private final Optional<ExtractMetrics> metrics;

    /**
     * @param maxRowsPerFile lines per file (a header line counts), or null for a single file
     */
    public ExtractConfiguration(final String destination, final String fieldDelimiter, final String recordDelimiter,
            final HeaderMode headerMode, final Integer maxRowsPerFile, final Optional<S3Target> s3,
            final Optional<ExtractMetrics> metrics) {
        this.destination = destination;
        this.fieldDelimiter = fieldDelimiter;
        this.recordDelimiter = recordDelimiter;
        this.headerMode = headerMode;
        this.maxRowsPerFile = maxRowsPerFile;
        this.s3 = s3;
        this.metrics = metrics;
    }

    public String getFileName(final int fileIndex) {
        return destination + "_" + fileIndex;
    }

    public String getFieldDelimiter() {
        return fieldDelimiter;
    }

    public String getRecordDelimiter() {
        return recordDelimiter;
    }

    public HeaderMode getHeaderMode() {
        return headerMode;
    }

    public Integer getMaxRowsPerFile() {
        return maxRowsPerFile;
    }

    public Optional<S3Target> getS3() {
        return s3;
    }

    public Optional<ExtractMetrics> getMetrics() {
        return metrics;
    }
}
