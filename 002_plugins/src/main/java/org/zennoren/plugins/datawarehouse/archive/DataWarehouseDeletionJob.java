/*
 * Runs a scheduler job that deletes data warehouse archive tables, either dropping them whole or
 * removing rows in a timestamp range named by the trigger's Data. execute first needs an active
 * Iceberg catalog, then reads the trigger data and takes a cluster lock before handing the work to
 * DataWarehouseDeletionOperation with the context's progress updater. If the lock is held
 * elsewhere, the trigger is retried five seconds later. A missing catalog, missing table or
 * rejected deletion ends the trigger with ERROR, and success leaves it with no next run time.
 * Config and Data are AutoValue types that Jackson builds through their builders, and each
 * builder's build() forces the type to TYPE_NAME.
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

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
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

public class DataWarehouseDeletionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseDeletionJob.class);
    public static final String TYPE_NAME = "data-warehouse-delete-v1";
    /**
     * Delay before retrying a trigger whose lock is held by another run, passed to retryIn as 5000
     * ms.
     */
    private static final Duration RETRY_INTERVAL = Duration.ofSeconds(5);
    /**
     * Built-in definition with a fixed id and an empty Config, whose type becomes TYPE_NAME
     * through Config.Builder.build.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("64a66741cb3275652764c832")
            .title("Data Warehouse Deletion Job")
            .description("Built-in job definition for data warehouse deletions.")
            .config(Config.builder().build())
            .build();


    private final DataWarehouseRuntimeService dataWarehouseRuntimeService;
    private final DataWarehouseDeletionOperation deletionOperation;
    private final RefreshingLockService.Factory refreshingLockServiceFactory;

    /**
     * Assisted-inject factory: the job definition is the only caller-supplied argument, and the
     * other constructor parameters come from injection.
     */
    public interface Factory extends Job.Factory<DataWarehouseDeletionJob> {
        @Override
        DataWarehouseDeletionJob create(JobDefinitionDto jobDefinition);
    }

    @Inject
    public DataWarehouseDeletionJob(@Assisted JobDefinitionDto jobDefinition,
                                    DataWarehouseRuntimeService dataWarehouseRuntimeService,
                                    DataWarehouseDeletionOperation deletionOperation,
                                    RefreshingLockService.Factory refreshingLockServiceFactory) {

        this.dataWarehouseRuntimeService = dataWarehouseRuntimeService;
        this.deletionOperation = deletionOperation;
        this.refreshingLockServiceFactory = refreshingLockServiceFactory;
    }
    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();

        // Without an active catalog the trigger ends with ERROR and no next time, so it is not
        // retried.
        final Optional<IcebergCatalog> optionalActiveCatalog = dataWarehouseRuntimeService.activeCatalog();
        if (optionalActiveCatalog.isEmpty()) {
            LOG.warn("No active catalog - not executing deletion operation.");
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }

        final IcebergCatalog catalog = optionalActiveCatalog.get();

        // Trigger data is cast to Data, and absent data raises a JobExecutionException carrying an
        // error update for this trigger.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger,
                        JobTriggerUpdate.withError(trigger)));

        // try-with-resources closes the lock service whenever the block exits, including on the
        // early returns from the catch clauses.
        try (RefreshingLockService lockService = refreshingLockServiceFactory.create()) {
            // The resource name is the same for every trigger, so all deletion triggers contend
            // for one lock, with the trigger id passed alongside it.
            final String resource = DataWarehouseDeletionJob.class.getCanonicalName();

            try {
                lockService.acquireAndKeepLock(resource, trigger.id());

                // Table names are joined only for the log line, e.g. "a, b" for two tables.
                String archives = data.tableIdentifiers().stream().map(TableIdentifier::name).collect(Collectors.joining(", "));
                if (data.fullDelete()) {
                    LOG.info("Starting full deletion of archives <{}>", archives);
                } else {
                    // Range bounds are logged as UTC date-times.
                    LOG.info("Starting deletion of archives <{}> from {} to {}", archives, data.timestampFrom().atZone(ZoneOffset.UTC), data.timestampTo().atZone(ZoneOffset.UTC));
                }

                // Progress reaches the trigger as percentages through ctx::updateProgress, once
                // per finished table and once more at the end.
                deletionOperation.deleteArchive(catalog, data.tableIdentifiers(), data.timestampFrom(), data.timestampTo(), data.fullDelete(), ctx::updateProgress);
            } catch (AlreadyLockedException e) {
                LOG.debug("Resource <{}> already locked, retrying in {} ms", resource, RETRY_INTERVAL.toMillis());
                return ctx.jobTriggerUpdates().retryIn(RETRY_INTERVAL.toMillis(), TimeUnit.MILLISECONDS);
            } catch (IllegalArgumentException e) {
                LOG.warn("Archives deletion failed: {}", e.getMessage());
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
            }
        }
        // Reached only after deleteArchive returns normally, and leaves the trigger with no next
        // run time.
        return JobTriggerUpdate.withoutNextTime();
    }

    /**
     * Definition config with no fields of its own beyond what JobDefinitionConfig declares.
     */
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    public static abstract class Config implements JobDefinitionConfig {

        public static Config.Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobDefinitionConfig.Builder<Config.Builder> {
            @JsonCreator
            public static Config.Builder create() {
                return new AutoValue_DataWarehouseDeletionJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            /**
             * Setting the type again here makes every built Config carry TYPE_NAME, whatever the
             * builder was given before.
             */
            public Config build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    /**
     * Trigger payload naming the tables and the deletion range. Unknown JSON properties are
     * ignored, so extra fields do not break deserialization.
     */
    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class Data implements JobTriggerData {
        private static final String FIELD_TABLES = "tables";
        private static final String FIELD_TIMESTAMP_FROM = "timestamp_from";
        private static final String FIELD_TIMESTAMP_TO = "timestamp_to";
        private static final String FIELD_FULL_DELETE = "full_delete";


        /**
         * Written to JSON as a list of strings by the converter, and read back through the
         * builder's matching FromListOfStrings converter.
         */
        @JsonProperty(FIELD_TABLES)
        @JsonSerialize(converter = TableIdentifierConverter.ToListOfStrings.class)
        public abstract List<TableIdentifier> tableIdentifiers();

        /**
         * Both bounds may be null in the type. deleteArchive requires them only when fullDelete is
         * false.
         */
        @Nullable
        @JsonProperty(FIELD_TIMESTAMP_FROM)
        public abstract Instant timestampFrom();

        @Nullable
        @JsonProperty(FIELD_TIMESTAMP_TO)
        public abstract Instant timestampTo();

        /**
         * Defaults to false when the JSON omits full_delete, because Builder.create presets it.
         */
        @JsonProperty(FIELD_FULL_DELETE)
        public abstract boolean fullDelete();


        /**
         * For example, create(List.of(t), null, null, true) describes a full drop of t with no
         * range.
         */
        public static Data create(List<TableIdentifier> tableIdentifiers, @Nullable Instant timestampFrom, @Nullable Instant timestampTo, boolean fullDelete) {
            return Data.builder()
                    .type(TYPE_NAME)
                    .tableIdentifiers(tableIdentifiers)
                    .timestampFrom(timestampFrom)
                    .timestampTo(timestampTo)
                    .fullDelete(fullDelete)
                    .build();
        }

        public static Data.Builder builder() {
            return new AutoValue_DataWarehouseDeletionJob_Data.Builder();
        }

        @AutoValue.Builder
        public static abstract class Builder implements JobTriggerData.Builder<Data.Builder> {
            /**
             * Jackson starts from this builder, so a missing full_delete stays false and the type
             * is preset.
             */
            @JsonCreator
            public static Data.Builder create() {
                return new AutoValue_DataWarehouseDeletionJob_Data.Builder()
                        .fullDelete(false)
                        .type(TYPE_NAME);
            }

            @JsonProperty(FIELD_TABLES)
            @JsonDeserialize(converter = TableIdentifierConverter.FromListOfStrings.class)
            public abstract Data.Builder tableIdentifiers(List<TableIdentifier> tableIdentifiers);

            @JsonProperty(FIELD_TIMESTAMP_FROM)
            public abstract Data.Builder timestampFrom(@Nullable Instant timestampFrom);

            @JsonProperty(FIELD_TIMESTAMP_TO)
            public abstract Data.Builder timestampTo(@Nullable Instant timestampTo);

            @JsonProperty(FIELD_FULL_DELETE)
            public abstract Data.Builder fullDelete(boolean fullDelete);

            abstract Data autoBuild();

            /**
             * As in Config, forcing the type here keeps every built Data tagged TYPE_NAME.
             */
            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }

    }
}
