/*
 * Retrieves archived data for one stream and time range from the active Iceberg catalog as a
 * scheduler job. The scheduler passes execute a trigger whose data is a Data record. Execute
 * checks for an active catalog, reads that data, takes a cluster lock keyed by this class's
 * canonical name, and hands the work to the retrieval operation, which reports progress back
 * through the job context. Each outcome becomes a trigger update: done with no next time,
 * cancelled, error, or a retry after five seconds while another run holds the lock. Config and
 * Data are AutoValue types whose builders stamp the shared type name that Jackson uses to pick the
 * subtype.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseRetrievalJob implements Job {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRetrievalJob.class);
    /**
     * Used as the Jackson type name of both Config and Data and forced into their builders, so
     * every serialized config and trigger data of this job carries it.
     */
    public static final String TYPE_NAME = "data-warehouse-retrieval-v1";
    /**
     * How long the scheduler waits before re-firing the trigger when the lock is taken; it is
     * passed as 5000 milliseconds.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);

    public interface Factory extends Job.Factory<DataWarehouseRetrievalJob> {
        @Override
        DataWarehouseRetrievalJob create(JobDefinitionDto definition);
    }

    /**
     * Fixed-id definition whose config holds only the type that Config.build stamps.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("649c322ad15aee98093084ef")
            .title("Data Warehouse Retrieval Job")
            .description("Built-in job definition for data warehouse retrievals.")
            .config(Config.builder().build())
            .build();

    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseRetrievalOperation retrievalOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * The assisted definition is required by Factory's signature but is not kept; the job holds no
     * per-definition state.
     */
    @Inject
    public DataWarehouseRetrievalJob(@Assisted JobDefinitionDto ignored,
                                     DataWarehouseRuntimeService dataWarehouseRuntimeService,
                                     DataWarehouseRetrievalOperation retrievalOperation,
                                     RefreshingLockService.Factory refreshingLockServiceFactory) {
        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.retrievalOperation = retrievalOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext jobCtx) throws JobExecutionException {
        final JobTriggerDto trigger = jobCtx.trigger();

        // RUNTIME CHECKS
        Optional<IcebergCatalog> optionalActiveCatalog = dataWarehouseRuntimeService.activeCatalog();
        // Without a catalog the trigger ends in ERROR with no next time, so it is not retried and
        // no lock is taken.
        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing retrieval operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        // JOB EXECUTION
        final IcebergCatalog catalog = optionalActiveCatalog.get();

        // The cast assumes the trigger data is this job's Data; a different JobTriggerData subtype
        // fails with ClassCastException, and missing data throws a JobExecutionException carrying
        // an error update.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // Try-with-resources closes the lock service on every way out of the block, including the
        // returns inside the catch clauses.
        try (final RefreshingLockService lockService = refreshingLockServiceFactory.create()) {

            // Only one retrieval runs at a time across the cluster
            final String resource = DataWarehouseRetrievalJob.class.getCanonicalName();
            try {
                // The resource string is the same on every node, so all retrievals compete for one
                // lock; the trigger id is passed along with it, and a held lock raises
                // AlreadyLockedException.
                lockService.acquireAndKeepLock(resource, trigger.id());

                // Runs the whole retrieval before returning; progress goes out through
                // jobCtx::updateProgress, and the context itself is passed too.
                final DataWarehouseRetrievalOperation.Result result = retrievalOperation.retrieveArchive(
                        catalog,
                        data.archiveName(),
                        data.tableIdentifier(),
                        data.streamId(),
                        data.timestampFrom(),
                        data.timestampTo(),
                        data.inclusionType(),
                        jobCtx::updateProgress,
                        jobCtx);

                // Cancellation is checked only after the operation returns, so a cancelled run
                // ends as CANCELLED and skips the summary log.
                if (jobCtx.isCancelled()) {
                    LOG.info("Data warehouse retrieval for stream {}/{} cancelled.", data.archiveName(), data.streamId());
                    return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
                }

                // The duration is formatted as hours, minutes, seconds and millis; 3723000 ms
                // prints as 01:02:03.000.
                LOG.info("Finished retrieval of archive <{}/{}> in {} - status={} retrieved-docs={} filtered-docs={} index-failures={}",
                        data.archiveName(),
                        data.streamId(),
                        DurationFormatUtils.formatDurationHMS(result.duration().toMillis()),
                        result.status(),
                        result.retrievedDocuments(),
                        result.filteredDocuments(),
                        result.indexFailures());
            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                // Rather than failing, asks the scheduler to run the same trigger again 5000 ms
                // later.
                return jobCtx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IOException | IllegalStateException e) {
                // I/O and illegal-state failures are rethrown with an error update attached, while
                // illegal-argument failures below are only logged and end the trigger in ERROR.
                throw new JobExecutionException("Archive retrieval failed", trigger, JobTriggerUpdate.withError(trigger), e);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archive retrieval failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }

            // A successful run leaves no next time, so each trigger performs one retrieval.
            return JobTriggerUpdate.withoutNextTime();
        }
    }

    /**
     * Job configuration.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        /**
         * Config has no properties besides the type, so an empty builder yields a complete config.
         */
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            /**
             * Jackson's entry point for building a Config; the type is preset before any JSON
             * fields are applied.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRetrievalJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Sets the type again before building, so a type written earlier through the builder
             * is replaced by TYPE_NAME.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Job data.
     */
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {

        /**
         * Each name is used on both the getter, for writing, and the builder setter, for reading,
         * so the JSON keys match in both directions.
         */
        private static final String FIELD_TABLE_IDENTIFIER = "table_identifier";
        private static final String FIELD_ARCHIVE_NAME = "archive_name";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_STREAM_ID = "stream_id";
        public static final String INCLUSION_TYPE = "inclusion_type";

        /**
         * Written as a string through the ToString converter; the builder setter below reads it
         * back through FromString.
         */
        @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
        @JsonProperty(FIELD_TABLE_IDENTIFIER)
        public abstract TableIdentifier tableIdentifier();

        @JsonProperty(FIELD_ARCHIVE_NAME)
        public abstract String archiveName();

        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        @JsonProperty(FIELD_STREAM_ID)
        public abstract String streamId();

        @JsonProperty(INCLUSION_TYPE)
        public abstract IcebergFilter.InclusionType inclusionType();

        /**
         * Every property is passed to the builder, and AutoValue rejects a null for a non-nullable
         * property, so each argument must be non-null.
         */
        public static Data create(TableIdentifier tableIdentifier,
                                  String archiveName,
                                  Instant timestampFrom,
                                  Instant timestampTo,
                                  String streamId,
                                  IcebergFilter.InclusionType inclusionType) {
            return builder()
                    .type(TYPE_NAME)
                    .tableIdentifier(tableIdentifier)
                    .archiveName(archiveName)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .streamId(streamId)
                    .inclusionType(inclusionType)
                    .build();
        }

        /**
         * Unlike Builder.create this does not preset the type, but build stamps it anyway.
         */
        public static Builder builder() {
            return new AutoValue_DataWarehouseRetrievalJob_Data.Builder();
        }

        /**
         * Unknown JSON fields are skipped while the builder is filled, as on the Data class
         * itself.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseRetrievalJob_Data.Builder()
                        .type(TYPE_NAME);
            }

            /**
             * Turns the stored string back into a TableIdentifier, matching the serializer on the
             * getter.
             */
            @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
            @JsonProperty(FIELD_TABLE_IDENTIFIER)
            public abstract Builder tableIdentifier(TableIdentifier tableIdentifier);

            @JsonProperty(FIELD_ARCHIVE_NAME)
            public abstract Builder archiveName(String archiveName);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Builder timestampFrom(Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Builder timestampTo(Instant timestampTo);

            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(String streamId);

            @JsonProperty(INCLUSION_TYPE)
            public abstract Builder inclusionType(IcebergFilter.InclusionType inclusionType);

            abstract Data autoBuild();

            /**
             * Stamps TYPE_NAME before building, so Data built through any of its builders is
             * tagged with this job's type.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
