/*
 * Builds MongoDB queries over scheduler job definitions and triggers for archive and data
 * warehouse jobs. Restore triggers are created against the single archive-execution definition
 * whose config action is restore. Cancel, acknowledge, list and get all combine a trigger filter
 * on data type, over four job types, with a permission filter from getPermittedJobs, and cancel,
 * acknowledge and get also match a trigger id. Because getPermittedJobs resolves the restore
 * definition, every permission-filtered method throws IllegalArgumentException when zero or
 * several such definitions exist.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.base.Preconditions;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.archive.capabilities.ArchiveSchedulerCapabilities;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.graylog2.shared.utilities.StringUtils;
import org.mongojack.DBQuery;

public class ArchivingJobHandler {

    private final DBJobDefinitionService jobDefinitionService;
    private final DBJobTriggerService jobTriggerService;
    private final ArchiveSchedulerCapabilities jobCapabilities;

    @Inject
    public ArchivingJobHandler(DBJobDefinitionService jobDefinitionService, DBJobTriggerService jobTriggerService,
                               final ArchiveSchedulerCapabilities jobCapabilities) {
        this.jobDefinitionService = jobDefinitionService;
        this.jobTriggerService = jobTriggerService;
        this.jobCapabilities = jobCapabilities;
    }


    /**
     * Zero and several matches fail with separate IllegalArgumentException messages, so the caller
     * sees which case happened.
     */
    private JobDefinitionDto getArchiveRestoreJobDefinition() {
        final List<JobDefinitionDto> definitions = this.getJobDefinitionForAction(ArchiveExecutionJob.Action.ARCHIVE_RESTORE);
        Preconditions.checkArgument(definitions.size() > 0, "No JobDefinition for archiving restore action found!");
        Preconditions.checkArgument(definitions.size() == 1, "More than one JobDefinition for archiving restore action found!");
        return definitions.get(0);
    }

    /**
     * Matches the nested config.type and config.archive_action fields; the result may be empty or
     * hold several definitions, and callers decide how to treat that.
     */
    public List<JobDefinitionDto> getJobDefinitionForAction(ArchiveExecutionJob.Action archiveAction) {
        final String typeField = StringUtils.f("%s.%s", "config", "type");
        final String actionField = StringUtils.f("%s.%s", "config", "archive_action");

        return jobDefinitionService.getByQuery(
                DBQuery.and(
                        DBQuery.is(typeField, "archive-execution-v1"),
                        DBQuery.is(actionField, archiveAction)
                ));
    }

    /**
     * The trigger runs once, takes its constraints from the scheduler capabilities and carries the
     * backend id, archive id, metadata and restore action; a null definition id fails with
     * NullPointerException.
     */
    public JobTriggerDto createRestoreJob(String archiveId, String archiveBackendId, final IndexArchiveMetadata metadata) {
        final JobDefinitionDto jobDefinition = getArchiveRestoreJobDefinition();
        final var trigger = JobTriggerDto.builder()
                .jobDefinitionType("archive-execution-v1")
                .jobDefinitionId(Objects.requireNonNull(jobDefinition.id(), "Job definition ID cannot be null"))
                .constraints(jobCapabilities.getJobConstraints())
                .data(ArchiveExecutionJob.Data.create(archiveBackendId, archiveId, metadata, ArchiveExecutionJob.Action.ARCHIVE_RESTORE))
                .schedule(OnceJobSchedule.create())
                .build();

        return jobTriggerService.create(trigger);
    }

    /**
     * Id, job type and permission conditions must all hold, so an id belonging to an unpermitted
     * or non-archiving trigger is not matched.
     */
    public Optional<JobTriggerDto> cancelJob(final String triggerId, final Set<String> archivingPermissions) {
        final List<DBQuery.Query> permittedJobQueries = getPermittedJobs(archivingPermissions);
        final DBQuery.Query query = DBQuery.and(
                DBQuery.is("_id", triggerId),
                archivingJobTypesQuery(),
                DBQuery.or(permittedJobQueries.toArray(new DBQuery.Query[0]))
        );

        return jobTriggerService.cancelTriggerByQuery(query);
    }

    /**
     * Only triggers in COMPLETE, CANCELLED or ERROR match, so a trigger that is still running is
     * never deleted here.
     */
    public int acknowledgeJob(final String triggerId, final Set<String> archivingPermissions) {
        final List<DBQuery.Query> permittedJobQueries = getPermittedJobs(archivingPermissions);
        final DBQuery.Query query = DBQuery.and(
                DBQuery.is("_id", triggerId),
                archivingJobTypesQuery(),
                DBQuery.in("status", JobTriggerStatus.COMPLETE, JobTriggerStatus.CANCELLED, JobTriggerStatus.ERROR),
                DBQuery.or(permittedJobQueries.toArray(new DBQuery.Query[0]))
        );

        return jobTriggerService.deleteByQuery(query);
    }

    /**
     * Only "archive:restore" yields a filter, covering the archive restore definition and the
     * three data warehouse definitions. Any other permission is dropped, so a set holding only
     * "archive:create" gives a filter that matches no trigger (an empty $or is refused by the
     * database). Every call resolves the restore definition, so it throws when that definition
     * is missing or duplicated.
     */
    private List<DBQuery.Query> getPermittedJobs(final Set<String> archivingPermissions) {
        final String archiveRestoreJobId = getArchiveRestoreJobDefinition().id();
        final String restoreJobId = DataWarehouseRetrievalJob.DEFINITION_INSTANCE.id();
        final String deleteJobId = DataWarehouseDeletionJob.DEFINITION_INSTANCE.id();
        final String optimizeJobId = DataWarehouseOptimizeJob.DEFINITION_INSTANCE.id();
        return archivingPermissions.stream().map(p -> {
            if (p.equals("archive:restore")) {
                return DBQuery.or(
                        DBQuery.is("job_definition_id", archiveRestoreJobId),
                        DBQuery.is("job_definition_id", restoreJobId),
                        DBQuery.is("job_definition_id", deleteJobId),
                        DBQuery.is("job_definition_id", optimizeJobId)
                );
            }
            return null; // create permission is not checked for job triggers
        }).filter(Objects::nonNull).collect(Collectors.collectingAndThen(Collectors.toList(),
                permitted -> permitted.isEmpty() ? List.of(DBQuery.in("job_definition_id", List.of())) : permitted));
    }

    /**
     * Filters only by job type and permission, so all matching triggers are returned whatever
     * their status.
     */
    public List<JobTriggerDto> listArchiveTriggers(final Set<String> archivingPermissions) {
        final List<DBQuery.Query> permittedJobQueries = getPermittedJobs(archivingPermissions);

        final DBQuery.Query query = DBQuery.and(
                archivingJobTypesQuery(),
                DBQuery.or(permittedJobQueries.toArray(new DBQuery.Query[0]))
        );

        return this.jobTriggerService.findByQuery(query);
    }

    /**
     * The _id condition matches at most one document, so findFirst yields that trigger or empty.
     */
    public Optional<JobTriggerDto> getArchivingTrigger(final Set<String> archivingPermissions, final String jobId) {
        final List<DBQuery.Query> permittedJobQueries = getPermittedJobs(archivingPermissions);

        final DBQuery.Query query = DBQuery.and(
                archivingJobTypesQuery(),
                DBQuery.is("_id", jobId),
                DBQuery.or(permittedJobQueries.toArray(new DBQuery.Query[0]))
        );
        return this.jobTriggerService.findByQuery(query).stream().findFirst();
    }

    /**
     * Filters on data.type, unlike the definition lookup, which filters on config.type; the four
     * values are the archive execution type and three data warehouse types.
     */
    private static DBQuery.Query archivingJobTypesQuery() {
        return DBQuery.or(DBQuery.is("data.type", "archive-execution-v1"),
                DBQuery.is("data.type", "data-warehouse-retrieval-v1"),
                DBQuery.is("data.type", "data-warehouse-delete-v1"),
                DBQuery.is("data.type", "data-warehouse-optimize-v1"));
    }

}
