/*
 * Runs Iceberg maintenance over data warehouse tables, either on a schedule or on demand: it
 * compacts data files, expires snapshots, or does both. execute reads the trigger's Data and first
 * checks that there is an active catalog and a configured backend. It then walks the catalog
 * entries, which are either one stream's entry or all entries. For each table it holds a
 * cluster-wide lock and hands the work to DataWarehouseOptimizeOperation, with any trigger values
 * overriding the configured defaults. Each exit path branches on isScheduled: scheduled runs keep
 * or retry their schedule, while manual runs end with a status or throw. Config and Data are the
 * JSON-mapped definition config and trigger parameters, both tagged with TYPE_NAME.
 */
package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.Iterables;
import com.google.inject.assistedinject.Assisted;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseCatalogService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseNotificationService;
import org.zennoren.plugins.datawarehouse.DataWarehouseRuntimeService;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.actions.IcebergActionCancelledException;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.graylog2.cluster.lock.AlreadyLockedException;
import org.graylog2.cluster.lock.RefreshingLockService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseOptimizeJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseOptimizeJob.class);

    /**
     * JSON type tag for both Config and Data; each builder's build stamps it again.
     */
    public static final String TYPE_NAME = "data-warehouse-optimize-v1";
    /**
     * Fixed trigger id exposed to callers; nothing in this class reads it.
     */
    public static final String INTERNAL_TRIGGER_ID = "66cf617e78917f2a1d97ee6f";
    /**
     * Built-in definition with a fixed id and an empty Config, whose builder sets the type tag.
     */
    public static final JobDefinitionDto DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("66b0af2b3814037463c193fe")
            .title("Data Warehouse Optimization Job")
            .description("Built-in job definition for Iceberg table optimizations.")
            .config(Config.builder().build())
            .build();

    /**
     * All collaborators are injected and final, and the class keeps no per-run state, so each
     * execute call works only from its context and trigger data.
     */
    private final DataWarehouseBackendService backendService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseRuntimeService runtimeService;
    private final DataWarehouseNotificationService notificationService;
    private final DataWarehouseIcebergConfiguration icebergConfiguration;
    private final DataWarehouseOptimizeOperation optimizeOperation;
    private final RefreshingLockService.Factory lockServiceFactory;

    /**
     * Assisted-injection factory whose only caller-supplied argument is the definition, which the
     * constructor accepts but does not store.
     */
    public interface Factory extends Job.Factory<DataWarehouseOptimizeJob> {
        @Override
        DataWarehouseOptimizeJob create(JobDefinitionDto jobDefinitionDto);
    }

    /**
     * Which maintenance to run. The JSON names and toString/fromString use the same three strings,
     * so a value round-trips through either path.
     */
    public enum Action {
        @JsonProperty("compact-data-files")
        COMPACT_DATA_FILES,

        @JsonProperty("expire-snapshots")
        EXPIRE_SNAPSHOTS,

        @JsonProperty("all")
        ALL;

        /**
         * Unknown strings throw IllegalArgumentException; a null string fails with a
         * NullPointerException from the switch itself.
         */
        public static Action fromString(String value) {
            return switch (value) {
                case "compact-data-files" -> COMPACT_DATA_FILES;
                case "expire-snapshots" -> EXPIRE_SNAPSHOTS;
                case "all" -> ALL;
                default -> throw new IllegalArgumentException("Unexpected value: " + value);
            };
        }

        /**
         * ALL matches any queried action, so execute runs both branches for it. By contrast,
         * EXPIRE_SNAPSHOTS.isThisOrAll(COMPACT_DATA_FILES) is false.
         */
        public boolean isThisOrAll(Action other) {
            return this == other || this == ALL;
        }

        @Override
        public String toString() {
            return switch (this) {
                case COMPACT_DATA_FILES -> "compact-data-files";
                case EXPIRE_SNAPSHOTS -> "expire-snapshots";
                case ALL -> "all";
            };
        }
    }

    /**
     * The assisted definition is ignored; every setting comes from trigger data or injected
     * configuration.
     */
    @Inject
    public DataWarehouseOptimizeJob(@Assisted JobDefinitionDto ignored,
                                    DataWarehouseBackendService backendService,
                                    DataWarehouseCatalogService catalogService,
                                    DataWarehouseRuntimeService runtimeService,
                                    DataWarehouseNotificationService notificationService,
                                    DataWarehouseIcebergConfiguration icebergConfiguration,
                                    DataWarehouseOptimizeOperation optimizeOperation,
                                    RefreshingLockService.Factory lockServiceFactory) {
        this.backendService = backendService;
        this.catalogService = catalogService;
        this.runtimeService = runtimeService;
        this.notificationService = notificationService;
        this.icebergConfiguration = icebergConfiguration;
        this.optimizeOperation = optimizeOperation;
        this.lockServiceFactory = lockServiceFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        // A trigger without data cannot say what to run. It fails here, before the outer try, so
        // it reaches the caller as an IllegalStateException rather than as a retry.
        final var data = ctx.trigger().data()
                .map(Data.class::cast)
                .orElseThrow(() -> new IllegalStateException("Missing job trigger data"));
        final var action = data.action();
        final var isScheduled = data.isScheduled();
        final var optionalCatalog = this.runtimeService.activeCatalog();

        // Without a catalog no table can be loaded. After raising a warning notification,
        // scheduled runs move to their next time and manual runs complete without error.
        if (optionalCatalog.isEmpty()) {
            final var msg = "No active Data Warehouse catalog found. Not running optimization.";
            LOG.warn(msg);
            this.notificationService.optimizationWarning(msg);

            if (isScheduled) {
                return ctx.jobTriggerUpdates().scheduleNextExecution();
            } else {
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
            }
        }

        final var dwhConfig = this.backendService.getConfig();

        // Unlike the missing-catalog exit, this one only logs and raises no notification.
        if (dwhConfig.activeBackend() == null) {
            LOG.warn("No active Data Warehouse backend configured. Not running optimization.");

            if (isScheduled) {
                return ctx.jobTriggerUpdates().scheduleNextExecution();
            } else {
                return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.COMPLETE);
            }
        }

        final var catalog = optionalCatalog.get();

        // The outer try turns any error not handled per table into a notification followed by
        // either a retry or a failure.
        try {
            for (var catalogEntry : getAffectedCatalogEntries(data)) {
                final var tableIdentifier = catalogEntry.icebergTableIdentifier();

                // Check if job was cancelled or is currently being shut down before starting with next table
                if (ctx.isCancelled() || ctx.isShuttingDown()) {
                    // The check runs once per table, before the lock is taken; an action already
                    // underway is stopped through the operation's own cancellation check instead.
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                }

                // Entries without an Iceberg table are skipped silently, but the cancellation
                // check above still runs for them.
                if (tableIdentifier == null) {
                    continue;
                }

                // We need to acquire a cluster-wide lock because manual and scheduled optimizations can run in parallel.
                // The two processes would interfere with each other and waste resources.
                try (final var lockService = this.lockServiceFactory.create()) {
                    // The key is per table, so different tables can be optimized at the same time
                    // while the same table cannot.
                    final var lockResource = StringUtils.f("iceberg-optimize:%s", catalogEntry.icebergTableIdentifier());

                    // The owner id is random per attempt. If another run holds the key, this
                    // throws AlreadyLockedException, which is handled below. The lock service is
                    // closed when the try block exits, whether it succeeds or throws.
                    lockService.acquireAndKeepLock(lockResource, UUID.randomUUID().toString());

                    LOG.info("Starting optimization action <{}> for stream <{}/{}> (lock-resource={})", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId(), lockResource);

                    var isHandled = false;

                    // For ALL both branches run in order, compaction first and then snapshot
                    // expiry, and each resets progress to 0. Trigger data values override the
                    // backend config and Iceberg configuration defaults.
                    if (action.isThisOrAll(Action.COMPACT_DATA_FILES)) {
                        isHandled = true;

                        ctx.updateProgress(0);

                        // The table is loaded inside the locked block, so a missing table surfaces
                        // as NoSuchTableException and is caught below.
                        this.optimizeOperation.compactDataFiles(
                                ctx,
                                catalog.loadTable(tableIdentifier),
                                data.targetFileSizeBytes().orElse(dwhConfig.icebergTargetFileSize())
                        );
                    }

                    if (action.isThisOrAll(Action.EXPIRE_SNAPSHOTS)) {
                        isHandled = true;

                        ctx.updateProgress(0);

                        // Snapshot expiry receives the catalog itself as the table loader,
                        // together with the identifier, rather than an already loaded table.
                        this.optimizeOperation.expireSnapshots(
                                ctx,
                                catalog,
                                tableIdentifier,
                                data.expireSnapshotsOlderThan().orElse(this.icebergConfiguration.expireSnapshotsOlderThan()),
                                data.retainLastNumSnapshots().orElse(this.icebergConfiguration.retainLastNumSnapshots())
                        );
                    }

                    // Each current Action value matches at least one branch above, so this only
                    // trips for a value that neither branch accepts.
                    if (!isHandled) {
                        throw new IllegalArgumentException("Unhandled action: " + action);
                    }
                } catch (IcebergActionCancelledException ignored) {
                    return getCancelledJobTriggerUpdate(ctx, isScheduled, action, catalogEntry);
                } catch (NoSuchTableException e) {
                    LOG.warn("Skipping optimization for missing table <{}>", tableIdentifier, e);

                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                } catch (AlreadyLockedException e) {
                    // Another run holds this table's lock. Scheduled runs skip the table, while
                    // manual runs end with ERROR so the user sees the conflict.
                    LOG.warn("Skipping optimization for table <{}> because an optimization process is already running for it", tableIdentifier, e);

                    if (!isScheduled) {
                        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
                    }
                }
            }
        } catch (Exception e) {
            // Both kinds of run send the message to the notification service, but only scheduled
            // runs log the stack trace here.
            this.notificationService.optimizationWarning(StringUtils.f("Iceberg optimization failed with message: %s", e.getMessage()));

            // Immediately fail non-scheduled jobs in order to signal the problem to the user.
            // Recurring/scheduled jobs are retried with a set interval in case of errors.
            if (isScheduled) {
                LOG.error("Optimization failed", e);

                // The retry re-enters execute with the same data. For example, a scheduled run
                // failing on its third table starts again from the first entry five minutes later.
                return ctx.jobTriggerUpdates().retryIn(5, TimeUnit.MINUTES);
            } else {
                // Manual runs fail with the trigger marked as errored and the original exception
                // attached as the cause.
                throw new JobExecutionException("Optimization failed", ctx.trigger(), JobTriggerUpdate.withError(ctx.trigger()), e);
            }
        }

        // Reached only when the loop ran to its end, including scheduled passes that skipped
        // missing or locked tables.
        this.notificationService.resolveOptimizationWarning();

        // Success returns scheduleNextExecution for both kinds of run, whereas the early exits end
        // manual runs with COMPLETE.
        return ctx.jobTriggerUpdates().scheduleNextExecution();
    }

    /**
     * Scheduled runs treat cancellation as a normal end and keep their schedule; manual runs end
     * CANCELLED with no next time.
     */
    private JobTriggerUpdate getCancelledJobTriggerUpdate(JobExecutionContext ctx, boolean isScheduled, Action action, CatalogEntry catalogEntry) {
        LOG.info("Optimization action <{}> for stream <{}/{}> was cancelled by a user", action, catalogEntry.lastKnownStreamTitle(), catalogEntry.streamId());

        if (isScheduled) {
            return ctx.jobTriggerUpdates().scheduleNextExecution();
        }

        return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.CANCELLED);
    }

    /**
     * For example, a stream id that has no catalog entry yields an empty list. The loop then does
     * nothing, and execute resolves the warning and schedules the next execution.
     */
    private Iterable<CatalogEntry> getAffectedCatalogEntries(Data data) {
        // The single entry is wrapped in a List (empty when the stream has no entry), and concat
        // only widens it to Iterable so both branches have the same type. Without a stream id,
        // every catalog entry is processed.
        return data.streamId()
                .map(streamId -> this.catalogService.findByStreamId(streamId).map(List::of).orElse(List.of()))
                .<Iterable<CatalogEntry>>map(Iterables::concat)
                .orElseGet(this.catalogService::find);
    }

    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    public abstract static class Config implements JobDefinitionConfig {
        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_DataWarehouseOptimizeJob_Config.Builder()
                        .type(TYPE_NAME);
            }

            abstract Config autoBuild();

            public Config build() {
                // Setting the type again here overrides any value read from JSON, so the tag
                // always equals TYPE_NAME.
                this.type(TYPE_NAME);

                return autoBuild();
            }
        }
    }

    @AutoValue
    @JsonTypeName(TYPE_NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = Data.Builder.class)
    public abstract static class Data implements JobTriggerData {
        private static final String FIELD_ACTION = "action";
        private static final String FIELD_IS_SCHEDULED = "is_scheduled";
        private static final String FIELD_STREAM_ID = "stream_id";
        private static final String FIELD_TARGET_FILE_SIZE_BYTES = "target_file_size_bytes";
        private static final String FIELD_RETAIN_LAST_NUM_SNAPSHOTS = "retain_last_num_snapshots";
        private static final String FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN = "expire_snapshots_older_than";

        /**
         * Required: AutoValue's build fails when no action was set, since the property is neither
         * Optional nor nullable.
         */
        @JsonProperty(FIELD_ACTION)
        public abstract Action action();

        /**
         * Decides scheduled or manual handling on every exit path of execute.
         */
        @JsonProperty(FIELD_IS_SCHEDULED)
        public abstract boolean isScheduled();

        /**
         * When empty, execute processes every catalog entry.
         */
        @JsonProperty(FIELD_STREAM_ID)
        public abstract Optional<String> streamId();

        @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
        public abstract Optional<Long> targetFileSizeBytes();

        @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
        public abstract Optional<Integer> retainLastNumSnapshots();

        @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
        public abstract Optional<Duration> expireSnapshotsOlderThan();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                // By default the type tag is set and isScheduled is false, so JSON without
                // is_scheduled is treated as a manual run.
                return new AutoValue_DataWarehouseOptimizeJob_Data.Builder()
                        .type(TYPE_NAME)
                        .isScheduled(false);
            }

            @JsonProperty(FIELD_ACTION)
            public abstract Builder action(Action action);

            @JsonProperty(FIELD_IS_SCHEDULED)
            public abstract Builder isScheduled(boolean scheduled);

            /**
             * These nullable setters map null to an empty Optional, so JSON nulls behave like
             * missing fields.
             */
            @JsonProperty(FIELD_STREAM_ID)
            public abstract Builder streamId(@Nullable String streamId);

            @JsonProperty(FIELD_TARGET_FILE_SIZE_BYTES)
            public abstract Builder targetFileSizeBytes(@Nullable Long sizeBytes);

            @JsonProperty(FIELD_RETAIN_LAST_NUM_SNAPSHOTS)
            public abstract Builder retainLastNumSnapshots(@Nullable Integer snapshots);

            @JsonProperty(FIELD_EXPIRE_SNAPSHOTS_OLDER_THAN)
            public abstract Builder expireSnapshotsOlderThan(@Nullable Duration duration);

            abstract Data autoBuild();

            public Data build() {
                // As in Config, the type is forced so the tag cannot differ from TYPE_NAME.
                this.type(TYPE_NAME);

                return autoBuild();
            }

        }
    }
}
