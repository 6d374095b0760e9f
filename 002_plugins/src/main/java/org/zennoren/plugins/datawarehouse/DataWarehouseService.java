/*
 * Serves archived stream data: it lists and looks up catalog entries as REST archives, and turns
 * user requests or config into scheduler triggers for deletion, retrieval and optimize jobs. Each
 * scheduling method first resolves its job definition through findOrCreate, then creates triggers
 * that carry that definition's id and job-specific data. The jobs run elsewhere. Progress is read
 * back by matching triggers on the three definition ids, and cancellation matches on the data type
 * strings. Restored-index cleanup deletes each index that still exists and then removes the
 * restore operation from the catalog entry.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchive;
import org.zennoren.scheduler.DBCustomJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.schedule.IntervalJobSchedule;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.filtering.DbQueryCreator;
import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.rest.PaginationParameters;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.shared.utilities.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.DBQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseService {
    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseService.class);

    private final ArchiveIndexSetProvider archiveIndexSetProvider;
    private final IndexTools indexTools;
    private final DBCustomJobDefinitionService customJobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final DataWarehouseCatalogService catalogService;
    private final DataWarehouseIcebergConfiguration icebergConfiguration;
    private final Indices indices;
    private final DataWarehouseLicenseCheck licenseCheck;

    @Inject
    public DataWarehouseService(ArchiveIndexSetProvider archiveIndexSetProvider, IndexTools indexTools,
                                DBCustomJobDefinitionService customJobDefinitionService, DBJobTriggerService jobTriggerService,
                                DataWarehouseCatalogService catalogService,
                                DataWarehouseIcebergConfiguration icebergConfiguration, Indices indices,
                                DataWarehouseLicenseCheck licenseCheck) {
        this.archiveIndexSetProvider = archiveIndexSetProvider;
        this.indexTools = indexTools;
        this.customJobDefinitionService = customJobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.catalogService = catalogService;
        this.icebergConfiguration = icebergConfiguration;
        this.indices = indices;
        this.licenseCheck = licenseCheck;
    }

    /**
     * A namespace with more than two levels is reduced to levels 1 and 2 joined by a dot, dropping
     * level 0 and the table name. For example, namespace a.b.c with table t becomes "b.c". Any
     * other identifier keeps its full string form. Progress rows for deletion jobs use these short
     * names.
     */
    public static List<String> getShortenedTableIdentifiers(List<TableIdentifier> identifiers) {
        return identifiers.stream()
                .map(i -> {
                    // Strip unnecessary information from table identifiers
                    if (i.namespace().length() > 2) {
                        return i.namespace().level(1) + "." + i.namespace().level(2);
                    } else {
                        return i.toString();
                    }
                })
                .toList();
    }

    /**
     * Builds a Mongo filter from the free-text query, with last_known_stream_title as the default
     * field, and a sort from order and sortBy. The catalog service then applies the stream
     * permission predicate and the paging. The response total is the catalog query's pagination
     * total, not the size of the mapped page.
     */
    public PageListResponse<DataWarehouseArchive> getArchives(final Predicate<String> streamPermissionPredicate,
                                                              final PaginationParameters paginationParams) {
        final Bson dbQuery = new DbQueryCreator("last_known_stream_title", DataWarehouseArchive.ENTITY_ATTRIBUTES)
                .createDbQuery(List.of(), paginationParams.getQuery());
        final Bson dbSort = SortOrder.fromString(paginationParams.getOrder())
                .toBsonSort(paginationParams.getSortBy());

        final PaginatedList<CatalogEntry> catalogEntries = catalogService.find(streamPermissionPredicate, dbQuery,
                dbSort, paginationParams.getPage(), paginationParams.getPerPage());
        final List<DataWarehouseArchive> archives = catalogEntries.stream()
                .map(DataWarehouseArchive::fromCatalogEntry)
                .toList();

        return PageListResponse.create(paginationParams.getQuery(), catalogEntries.pagination(), catalogEntries.pagination().total(),
                paginationParams.getSortBy(), paginationParams.getOrder(), archives,
                DataWarehouseArchive.ENTITY_ATTRIBUTES, DataWarehouseArchive.ENTITY_DEFAULTS);
    }

    public Optional<DataWarehouseArchive> getArchiveByStreamId(String streamId) {
        return catalogService.findByStreamId(streamId)
                .map(DataWarehouseArchive::fromCatalogEntry);
    }

    /**
     * Deletion happens in two parts. When fullDelete is set, catalog entries (and, if requested,
     * their restored indices) are removed right away in this thread. Removal of table data is left
     * to one one-time deletion job that covers every collected table. An entry without a table
     * identifier is still deleted from the catalog but adds nothing to the job. The trigger is
     * created even when no identifiers were collected. from and to may be null.
     */
    public void scheduleArchiveDeletions(List<String> streamIds, @Nullable Instant from, @Nullable Instant to,
                                         boolean fullDelete, boolean wipeRestores) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);

        // The stream is closed by try-with-resources, and catalog entries are deleted while it is
        // still being iterated.
        try (Stream<CatalogEntry> stream = catalogService.findByStreamIds(streamIds)) {
            final List<TableIdentifier> tableIdentifiers = new ArrayList<>();
            stream.forEach(catalogEntry -> {
                final TableIdentifier tableIdentifier = catalogEntry.icebergTableIdentifier();
                if (Objects.nonNull(tableIdentifier)) {
                    tableIdentifiers.add(tableIdentifier);
                }
                // delete catalog entry
                if (fullDelete) {
                    // restoreHistory may be null. Restored indices are deleted before the entry
                    // itself, because deleteRestoredIndices reads the entry and updates its
                    // restore history.
                    if (wipeRestores && Objects.nonNull(catalogEntry.restoreHistory())) {
                        catalogEntry.restoreHistory().forEach(ro -> deleteRestoredIndices(catalogEntry, ro.id()));
                    }
                    catalogService.delete(catalogEntry);
                }
            });

            jobTriggerService.create(JobTriggerDto.builder()
                    .jobDefinitionType("data-warehouse-delete-v1")
                    .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                    .data(DataWarehouseDeletionJob.Data.create(tableIdentifiers, from, to, fullDelete))
                    .schedule(OnceJobSchedule.create())
                    .build()
            );
        }
    }

    /**
     * findOrCreate persists the definition on first use, so callers always get a definition to
     * point triggers at. A null result raises NullPointerException here.
     */
    private JobDefinitionDto getArchiveJobDefinition(JobDefinitionDto definitionDto) {
        return Objects.requireNonNull(customJobDefinitionService.findOrCreate(definitionDto));
    }

    /**
     * Throws IllegalStateException when no archive index set is available. Restored index names
     * depend on it.
     */
    private IndexSet getArchiveIndexSet() {
        return archiveIndexSetProvider.get()
                .orElseThrow(() -> new IllegalStateException("Unable to find target index set for archive restore."));
    }

    /**
     * Refuses to schedule when the license check fails. Otherwise it creates one one-time
     * retrieval trigger for each catalog entry backed by a table. Each trigger carries the table
     * identifier, last known title, stream id, time range and inclusion type. A stream id with no
     * catalog entry produces no trigger and no error.
     */
    public void scheduleArchiveRetrieval(Set<String> streamIds, IcebergFilter.InclusionType inclusionType, Instant from, Instant to) {
        if (!licenseCheck.isValid()) {
            throw new IllegalStateException("Unable to schedule retrieval, your enterprise license expired. Please renew your license.");
        }
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);

        try (var catalogStream = catalogService.findByStreamIds(streamIds)) {
            // Skip catalog entries that are not backed by an Iceberg table
            catalogStream.filter(catalogEntry -> Objects.nonNull(catalogEntry.icebergTableIdentifier()))
                    .forEach(catalogEntry -> jobTriggerService.create(JobTriggerDto.builder()
                            .jobDefinitionType("data-warehouse-retrieval-v1")
                            .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                            .data(DataWarehouseRetrievalJob.Data.create(catalogEntry.icebergTableIdentifier(),
                                    catalogEntry.lastKnownStreamTitle(), from, to, catalogEntry.streamId(), inclusionType))
                            .schedule(OnceJobSchedule.create())
                            .build()));
        }
    }

    /**
     * The job definition is resolved before the catalog check, so it exists even when this then
     * throws IllegalStateException for an unknown stream. A non-positive size or snapshot count
     * becomes null, so the job receives no value for it. For example, targetFileSizeBytes 0
     * becomes null, while 536870912 is kept. A null or empty duration string also becomes null;
     * anything else must be an ISO-8601 duration such as "PT24H" or "P7D", or an
     * IllegalArgumentException is thrown.
     */
    public void scheduleDataOptimize(final String streamId, final String actionString, final long targetFileSizeBytes,
                                     final int retainLastNumSnapshots, final String expireSnapshotsOlderThanString) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);

        final Optional<CatalogEntry> optionalCatalogEntry = catalogService.findByStreamId(streamId);
        if (optionalCatalogEntry.isEmpty()) {
            throw new IllegalStateException(StringUtils.f("No Data Warehouse catalog entry found for stream %s", streamId));
        }

        final Duration expireSnapshotsOlderThan;
        if (!Strings.isNullOrEmpty(expireSnapshotsOlderThanString)) {
            try {
                expireSnapshotsOlderThan = Duration.parse(expireSnapshotsOlderThanString);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("Couldn't parse duration", e);
            }
        } else {
            expireSnapshotsOlderThan = null;
        }

        final DataWarehouseOptimizeJob.Action action = DataWarehouseOptimizeJob.Action.fromString(actionString);
        jobTriggerService.create(JobTriggerDto.builder()
                .jobDefinitionType("data-warehouse-optimize-v1")
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .data(DataWarehouseOptimizeJob.Data.builder()
                        .action(action)
                        .streamId(streamId)
                        .isScheduled(false)
                        .targetFileSizeBytes(targetFileSizeBytes > 0 ? targetFileSizeBytes : null)
                        .retainLastNumSnapshots(retainLastNumSnapshots > 0 ? retainLastNumSnapshots : null)
                        .expireSnapshotsOlderThan(expireSnapshotsOlderThan)
                        .build())
                .schedule(OnceJobSchedule.create())
                .build());
    }

    /**
     * Keeps at most one recurring optimize trigger, under a fixed id. When there is no active
     * backend or optimizing is disabled, that trigger is deleted and the method returns. The
     * definition lookup happens before this check. Otherwise the trigger is fetched or created,
     * then updated, so config changes reach an existing trigger.
     */
    public void scheduleAutomaticOptimize(final DataWarehouseConfig config) {
        final JobDefinitionDto jobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        final String jobDefinitionId = Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null");
        // fixed trigger id to make it easier to update/delete it
        final String triggerId = DataWarehouseOptimizeJob.INTERNAL_TRIGGER_ID;
        final JobTriggerDto.Builder builder = JobTriggerDto.builder()
                .id(triggerId);

        if (config.activeBackend() == null || !config.optimizeJobEnabled()) {
            LOG.info("Disable scheduling of the optimize job");
            jobTriggerService.delete(triggerId);
            return;
        }

        final Duration interval = config.optimizeJobInterval();
        // The first run is one interval from now in UTC. saturatedCast clamps intervals longer
        // than Integer.MAX_VALUE seconds (about 68 years) to that maximum instead of letting them
        // wrap to a negative value.
        final DateTime nextTime = DateTime.now(DateTimeZone.UTC).plusSeconds(Ints.saturatedCast(interval.toSeconds()));
        LOG.info("Enable scheduling of the optimize job with interval <{}>", interval);


        // Scheduled runs use action ALL and set no stream. Their sizes come from the config, while
        // the snapshot retention values come from the Iceberg configuration.
        final var triggerData = DataWarehouseOptimizeJob.Data.builder()
                .action(DataWarehouseOptimizeJob.Action.ALL)
                .isScheduled(true)
                .targetFileSizeBytes(config.icebergTargetFileSize())
                .retainLastNumSnapshots(icebergConfiguration.retainLastNumSnapshots())
                .expireSnapshotsOlderThan(icebergConfiguration.expireSnapshotsOlderThan())
                .build();
        // Only whole seconds are kept; any sub-second part of the interval is dropped.
        final var triggerSchedule = IntervalJobSchedule.builder()
                .interval(interval.getSeconds())
                .unit(TimeUnit.SECONDS)
                .build();
        final var trigger = jobTriggerService.getOrCreate(builder
                .jobDefinitionType(jobDefinition.config().type())
                .jobDefinitionId(jobDefinitionId)
                .nextTime(nextTime)
                .data(triggerData)
                .schedule(triggerSchedule)
                .build());

        // If getOrCreate returned an existing trigger, that trigger still holds the old values.
        // This update writes the current nextTime, data and schedule onto it, keeping its id and
        // other fields.
        jobTriggerService.update(trigger.toBuilder()
                .nextTime(nextTime)
                .data(triggerData)
                .schedule(triggerSchedule)
                .build());
    }

    /**
     * Query currently queued/running scheduled trigger jobs to determine their progress.
     */
    public List<DataWarehouseJobProgress> getProgress(@Nullable String restrictToStreamId) {
        // All three definitions are resolved, and created if missing, so the query can match
        // triggers of any of the three job types.
        final JobDefinitionDto retrievalJobDefinition = getArchiveJobDefinition(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        final JobDefinitionDto deletionJobDefinition = getArchiveJobDefinition(DataWarehouseDeletionJob.DEFINITION_INSTANCE);
        final JobDefinitionDto optimizeJobDefinition = getArchiveJobDefinition(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);

        DBQuery.Query query = DBQuery.or(
                DBQuery.is("job_definition_id", retrievalJobDefinition.id()),
                DBQuery.is("job_definition_id", deletionJobDefinition.id()),
                DBQuery.is("job_definition_id", optimizeJobDefinition.id()));

        // With a stream given, only triggers whose data.stream_id equals it are returned. Triggers
        // whose data has no stream_id are then left out.
        if (Objects.nonNull(restrictToStreamId)) {
            query = DBQuery.and(query, DBQuery.is("data.stream_id", restrictToStreamId));
        }

        // Triggers without data are skipped. A trigger whose data is of an unexpected type makes
        // getDataWareHouseJobProgress throw, which fails the whole call.
        return jobTriggerService.findByQuery(query)
                .stream()
                .filter(trigger -> trigger.data().isPresent())
                .map(this::getDataWareHouseJobProgress)
                .toList();
    }

    /**
     * Builds one progress row from the runtime type of the trigger data. The start time is
     * triggeredAt, falling back to nextTime for triggers that have not run yet. Retrieval rows
     * show "archiveName.streamId", and deletion rows show shortened table names. Optimize data has
     * no time range, so now is used for both ends. Its stream name is resolved through the
     * catalog, as "unknown-stream" when the entry is gone. Optimize rows pass !isScheduled where
     * the other types pass true.
     */
    private DataWarehouseJobProgress getDataWareHouseJobProgress(JobTriggerDto trigger) {
        if (trigger.data().get() instanceof DataWarehouseRetrievalJob.Data data) {
            return new DataWarehouseJobProgress(trigger.id(), DataWarehouseJobProgress.JobType.RESTORE, null, List.of(data.archiveName() + "." + data.streamId()), data.timestampFrom(), data.timestampTo(),
                    trigger.status(), trigger.lock().progress(), trigger.triggeredAt().orElse(trigger.nextTime()), trigger.nextTime(), true, true, data.streamId());
        } else if (trigger.data().get() instanceof DataWarehouseDeletionJob.Data data) {
            return new DataWarehouseJobProgress(trigger.id(), DataWarehouseJobProgress.JobType.DELETE, null, getShortenedTableIdentifiers(data.tableIdentifiers()), data.timestampFrom(), data.timestampTo(),
                    trigger.status(), trigger.lock().progress(), trigger.triggeredAt().orElse(trigger.nextTime()), trigger.nextTime(), true, true, null);
        } else if (trigger.data().get() instanceof DataWarehouseOptimizeJob.Data data) {
            final String streamName = data.streamId().flatMap(catalogService::findByStreamId)
                    .map(entry -> StringUtils.f("%s.%s", entry.lastKnownStreamTitle(), entry.streamId()))
                    .orElse("unknown-stream");
            return new DataWarehouseJobProgress(trigger.id(), DataWarehouseJobProgress.JobType.OPTIMIZE, data.action().toString(),
                    data.streamId().isPresent() ? List.of(streamName) : List.of(), Instant.now(), Instant.now(),
                    trigger.status(), trigger.lock().progress(), trigger.triggeredAt().orElse(trigger.nextTime()),
                    trigger.nextTime(), true, !data.isScheduled(), null);
        } else {
            throw new IllegalStateException("Data Warehouse job with wrong definition found");
        }
    }

    /**
     * Appending the current epoch millis gives repeated restores of the same archive distinct base
     * names. For example, archive "x" at millis 1000 gives "data-warehouse-x_1000". IndexTools
     * then derives the final name for the archive index set.
     */
    public String getRestoredIndexName(final String archiveName) {
        final String indexName = "data-warehouse-" + archiveName + "_" + Instant.now().toEpochMilli();
        return indexTools.restoredIndexName(indexName, getArchiveIndexSet());
    }

    /**
     * new ObjectId throws IllegalArgumentException for a string that is not a valid id. The
     * data.type condition limits cancellation to the three data warehouse job kinds, so the id of
     * any other trigger matches nothing.
     */
    public Optional<JobTriggerDto> cancelJob(String jobTriggerId) {
        DBQuery.Query query = DBQuery.and(
                DBQuery.is("_id", new ObjectId(jobTriggerId)),
                DBQuery.or(
                        DBQuery.is("data.type", "data-warehouse-retrieval-v1"),
                        DBQuery.is("data.type", "data-warehouse-delete-v1"),
                        DBQuery.is("data.type", "data-warehouse-optimize-v1")));

        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Throws IllegalArgumentException from inside the ifPresentOrElse callback when the stream has
     * no catalog entry.
     */
    public void deleteRestoredArchive(String streamId, String restoredOperationId) {
        final var optionalCatalogEntry = catalogService.findByStreamId(streamId);
        optionalCatalogEntry.ifPresentOrElse(catalogEntry -> deleteRestoredIndices(catalogEntry, restoredOperationId),
                () -> {
                    throw new IllegalArgumentException("No existing archive found for stream id: " + streamId);
                });
    }

    /**
     * Uses the first restore operation whose id matches, and throws IllegalArgumentException if
     * there is none. Indices already missing from the cluster are skipped instead of causing an
     * error. The operation is removed from the catalog only after every index has been handled, so
     * an exception from indices.delete leaves it in the history.
     */
    private void deleteRestoredIndices(final CatalogEntry catalogEntry, final String restoredOperationId) {
        final var restoreOperation = catalogEntry.restoreHistory().stream()
                .filter(rh -> rh.id().equals(restoredOperationId)).findFirst();
        restoreOperation.ifPresentOrElse(operation -> {
            operation.restoreIndices()
                    .forEach(index -> {
                        if (indices.exists(index.indexName())) {
                            indices.delete(index.indexName());
                        }
                    });
            catalogService.removeRestoreOperation(catalogEntry.streamId(), operation);
        }, () -> {
            throw new IllegalArgumentException("No restore operation found with ID: " + restoredOperationId);
        });
    }
}
