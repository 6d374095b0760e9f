/*
 * Adapts the archiving job handler to the scheduler's REST job interface. Permissions are worked
 * out per call by testing the user against two fixed archive permission strings. list and get
 * return nothing without any such permission, while cancel and acknowledge pass the set straight
 * through, leaving an empty set to the handler's match-nothing filter. getTriggerDetails picks a
 * builder from the runtime type of the trigger data, and each builder chooses a past or ongoing
 * verb according to whether the status is COMPLETE.
 */
package org.zennoren.plugins.archive.job;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.datawarehouse.DataWarehouseService;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.rest.JobResourceHandler;
import org.zennoren.scheduler.rest.JobTriggerDetails;
import org.zennoren.security.UserContext;
import org.graylog2.shared.utilities.StringUtils;

public class ArchivingJobResourceHandler implements JobResourceHandler {

    private final ArchivingJobHandler archivingJobHandler;

    @Inject
    public ArchivingJobResourceHandler(final ArchivingJobHandler archivingJobHandler) {
        this.archivingJobHandler = archivingJobHandler;
    }

    /**
     * The early return also skips the handler's restore definition lookup, so a user with no
     * archive permission gets an empty list even when that definition is missing.
     */
    @Override
    public List<JobTriggerDto> listAllJobs(final UserContext userContext) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        if (archivingPermissions.isEmpty()) {
            return ImmutableList.of();
        }

        return this.archivingJobHandler.listArchiveTriggers(archivingPermissions);
    }

    @Override
    public Optional<JobTriggerDto> getJob(final UserContext userContext, final String jobId) {
        final Set<String> archivingPermissions = getArchivingPermissions(userContext);
        if (archivingPermissions.isEmpty()) {
            return Optional.empty();
        }

        return this.archivingJobHandler.getArchivingTrigger(archivingPermissions, jobId);
    }

    /**
     * An empty permission set still reaches the handler, which resolves the restore definition and
     * can therefore throw before matching nothing.
     */
    @Override
    public Optional<JobTriggerDto> cancelJob(final UserContext userContext, final String jobId) {
        return this.archivingJobHandler.cancelJob(jobId, getArchivingPermissions(userContext));
    }

    @Override
    public int acknowledgeJob(final UserContext userContext, final String jobId) {
        return this.archivingJobHandler.acknowledgeJob(jobId, getArchivingPermissions(userContext));
    }

    @Override
    public JobTriggerDetails getTriggerDetails(final JobTriggerDto trigger) {
        // A trigger with no data fails with RuntimeException instead of falling through to the
        // unknown-job details.
        final JobTriggerData triggerData = trigger.data().orElseThrow(() -> new RuntimeException("Archiving Trigger without Data"));

        if (triggerData instanceof ArchiveExecutionJob.Data archiveExecutionData) {
            return getArchiveExecutionDetails(trigger, archiveExecutionData);
        } else if (triggerData instanceof DataWarehouseRetrievalJob.Data retrievalData) {
            return getDataWarehouseRetrievalDetails(trigger, retrievalData);
        } else if (triggerData instanceof DataWarehouseDeletionJob.Data deletionData) {
            return getDataWarehouseDeletionDetails(trigger, deletionData);
        } else if (triggerData instanceof DataWarehouseOptimizeJob.Data optimizeData) {
            return getDataWarehouseOptimizeDetails(trigger, optimizeData);
        }

        // Any unrecognised data type yields empty info, the description "Unknown job" and the
        // system job name "unknown".
        return JobTriggerDetails.create("", "Unknown job", "unknown", true);
    }

    private JobTriggerDetails getArchiveExecutionDetails(final JobTriggerDto trigger,
                                                         final ArchiveExecutionJob.Data archiveData) {
        final IndexArchiveMetadata metadata = archiveData.archiveMetadata();
        final String description = StringUtils.f("Archive %s Job", archiveData.archiveAction());
        String info = "";
        String systemJobName = "unknown";

        // Actions other than these two keep the empty info and the "unknown" system job name.
        switch (archiveData.archiveAction()) {
            case ARCHIVE_CREATE:
                systemJobName = "org.zennoren.plugins.archive.job.ArchiveCreateSystemJob";
                break;
            case ARCHIVE_RESTORE:
                systemJobName = "org.zennoren.plugins.archive.job.ArchiveRestoreSystemJob";
                // Only COMPLETE reads as finished; ERROR and CANCELLED also say "Restoring". For
                // example, 500 documents from index logs_3 give "Restored 500 documents from
                // archived index: logs_3" once complete.
                final String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Restored" : "Restoring";
                info = StringUtils.f("%s %d documents from archived index: %s",
                        verb,
                        metadata.documentCount(), metadata.indexName());
                break;
        }

        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataWarehouseRetrievalDetails(final JobTriggerDto trigger,
                                                               final DataWarehouseRetrievalJob.Data archiveData) {
        // The description shows archive name and stream id, while the info text calls the archive
        // name the stream and adds the time range.
        final String description = "Data Warehouse Retrieval Job for stream <%s/%s>".formatted(archiveData.archiveName(), archiveData.streamId());
        final String systemJobName = DataWarehouseRetrievalJob.class.getName();
        final String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Retrieved" : "Retrieving";
        final String info = "%s data from data warehouse for stream <%s>, covering the period <%s to %s>.".formatted(
                verb, archiveData.archiveName(), archiveData.timestampFrom(), archiveData.timestampTo());
        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataWarehouseDeletionDetails(final JobTriggerDto trigger,
                                                              final DataWarehouseDeletionJob.Data archiveData) {
        // Identifiers are shortened once and the same list is used in both the description and the
        // info text.
        final List<String> tableIdentifiers = DataWarehouseService.getShortenedTableIdentifiers(archiveData.tableIdentifiers());
        final String description = "Data Warehouse Deletion Job for indices <%s>".formatted(tableIdentifiers);
        final String systemJobName = DataWarehouseDeletionJob.class.getName();
        final String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Deleted" : "Deleting";
        final String info = "%s data for data warehouse archives <%s>".formatted(verb, tableIdentifiers);
        return JobTriggerDetails.create(info, description, systemJobName, true);
    }

    private JobTriggerDetails getDataWarehouseOptimizeDetails(final JobTriggerDto trigger,
                                                              final DataWarehouseOptimizeJob.Data data) {
        // The all-streams wording is the default and is replaced when a stream id is present.
        String description = "Data Warehouse Optimize Job action <%s> running for all streams".formatted(data.action());
        if (data.streamId().isPresent()) {
            description = "Data Warehouse Optimize Job action <%s> running for stream <%s>".formatted(
                    data.action(), data.streamId().get());
        }
        final String verb = trigger.status().equals(JobTriggerStatus.COMPLETE) ? "Optimized" : "Optimizing";
        return JobTriggerDetails.create(
                "%s data for Data Warehouse archives".formatted(verb), description, DataWarehouseOptimizeJob.class.getName(), true);
    }

    /**
     * Returns a subset of the two strings; a user holding only "archive:create" gets a non-empty
     * set, so list and get still query, yet the handler's filter then matches no trigger.
     */
    private Set<String> getArchivingPermissions(UserContext userContext) {
        return Stream.of("archive:create", "archive:restore")
                .filter(userContext::isPermitted)
                .collect(Collectors.toSet());
    }

}
