/*
 * Runs the scheduler triggers of archive jobs, and carries out only restores here. execute reads
 * the trigger's Data and checks that its action is ARCHIVE_RESTORE. It then looks up the backend
 * config by the stored backend id and hands the archive metadata to an ArchiveRestoreJob made for
 * that backend and execution context. Every return path ends the trigger with no next time, so
 * each trigger runs at most once. Config tags job definitions and Data tags trigger payloads with
 * TYPE_NAME, which is how stored JSON is matched back to these classes.
 */
package org.zennoren.plugins.archive.job;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobDefinitionDto;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobExecutionException;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.JobTriggerUpdate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The scheduler job for archive triggers. Restore triggers are run by an ArchiveRestoreJob
 * built for the trigger's backend.
 */
public class ArchiveExecutionJob implements Job {
    private static final Logger LOG = LoggerFactory.getLogger(ArchiveExecutionJob.class);
    /**
     * Jackson subtype name shared by Config and Data; changing it stops stored definitions and
     * triggers from being read back as these types.
     */
    public static final String TYPE_NAME = "archive-execution-v1";

    /**
     * Kind of work a trigger asks for, stored by name under archive_action in both Config and
     * Data.
     */
    public enum Action {
        ARCHIVE_CREATE,
        ARCHIVE_RESTORE
    }

    public interface Factory extends Job.Factory<ArchiveExecutionJob> {
        @Override
        ArchiveExecutionJob create(JobDefinitionDto definition);
    }

    /**
     * The one definition that restore triggers are bound to, with a fixed id.
     */
    public static final JobDefinitionDto RESTORE_DEFINITION_INSTANCE = JobDefinitionDto.builder()
            .id("5c4a6e2f1b8d3a0e9f7c2d41")
            .title("Archive Restore Job")
            .description("Built-in job definition for archive restores.")
            .config(Config.builder().archiveAction(Action.ARCHIVE_RESTORE).build())
            .build();

    private final ArchiveRestoreJob.Factory restoreJobFactory;
    private final ArchiveBackendFactory backendFactory;

    /**
     * The assisted definition is not kept, so every instance acts the same whatever definition it
     * was created for; only the two factories are stored.
     */
    @Inject
    public ArchiveExecutionJob(@Assisted JobDefinitionDto ignored,
                               ArchiveRestoreJob.Factory restoreJobFactory,
                               ArchiveBackendFactory backendFactory) {
        this.restoreJobFactory = restoreJobFactory;
        this.backendFactory = backendFactory;
    }

    @Override
    public JobTriggerUpdate execute(JobExecutionContext ctx) throws JobExecutionException {
        final JobTriggerDto trigger = ctx.trigger();
        // Trigger data is cast to Data; when the trigger has none, the thrown failure carries an
        // error update for the trigger.
        final Data data = trigger.data()
                .map(d -> (Data) d)
                .orElseThrow(() -> new JobExecutionException("No trigger data present", trigger, JobTriggerUpdate.withError(trigger)));

        // ARCHIVE_CREATE triggers are not carried out here: they end in ERROR with no next run
        // instead of being retried.
        if (data.archiveAction() != Action.ARCHIVE_RESTORE) {
            LOG.warn("Archive action <{}> is not run by this node", data.archiveAction());
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        // The backend is looked up on each run by the id stored in the trigger, so a backend
        // removed after the trigger was created ends the restore in ERROR.
        final Optional<ArchiveBackendConfig> backendConfig = backendFactory.findConfig(data.archiveBackendId());
        if (backendConfig.isEmpty()) {
            LOG.warn("Archive backend <{}> not found, restore of archive <{}> aborted", data.archiveBackendId(), data.archiveId());
            return JobTriggerUpdate.withStatusAndNoNextTime(JobTriggerStatus.ERROR);
        }
        // The restore job's returned status becomes the trigger's final status; the trigger is not
        // rescheduled, whatever that status is.
        final JobTriggerStatus status = restoreJobFactory.create(backendConfig.get(), ctx).run(data.archiveMetadata());
        return JobTriggerUpdate.withStatusAndNoNextTime(status);
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Config.Builder.class)
    @AutoValue
    public abstract static class Config implements JobDefinitionConfig {
        private static final String FIELD_ARCHIVE_ACTION = "archive_action";

        @JsonProperty(FIELD_ARCHIVE_ACTION)
        public abstract Action archiveAction();

        public static Builder builder() {
            return Builder.create();
        }

        @AutoValue.Builder
        public abstract static class Builder implements JobDefinitionConfig.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                // create() presets the type, so a builder made by Jackson already carries
                // TYPE_NAME before any property is set.
                return new AutoValue_ArchiveExecutionJob_Config.Builder().type(TYPE_NAME);
            }

            @JsonProperty(FIELD_ARCHIVE_ACTION)
            public abstract Builder archiveAction(Action archiveAction);

            abstract Config autoBuild();

            public Config build() {
                // The type is set again just before building, so the built Config carries
                // TYPE_NAME even if another type was set on the builder after create().
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }

    @JsonTypeName(TYPE_NAME)
    @JsonDeserialize(builder = Data.Builder.class)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @AutoValue
    public abstract static class Data implements JobTriggerData {
        private static final String FIELD_ARCHIVE_BACKEND_ID = "archive_backend_id";
        private static final String FIELD_ARCHIVE_ID = "archive_id";
        private static final String FIELD_ARCHIVE_METADATA = "archive_metadata";
        private static final String FIELD_ARCHIVE_ACTION = "archive_action";

        @JsonProperty(FIELD_ARCHIVE_BACKEND_ID)
        public abstract String archiveBackendId();

        @JsonProperty(FIELD_ARCHIVE_ID)
        public abstract String archiveId();

        @JsonProperty(FIELD_ARCHIVE_METADATA)
        public abstract IndexArchiveMetadata archiveMetadata();

        @JsonProperty(FIELD_ARCHIVE_ACTION)
        public abstract Action archiveAction();

        /**
         * Goes through the builder so the type tag is set; for example, create(backendId,
         * archiveId, metadata, Action.ARCHIVE_RESTORE) yields data that execute will restore.
         */
        public static Data create(String archiveBackendId, String archiveId, IndexArchiveMetadata metadata, Action action) {
            return Builder.create()
                    .archiveBackendId(archiveBackendId)
                    .archiveId(archiveId)
                    .archiveMetadata(metadata)
                    .archiveAction(action)
                    .build();
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        @AutoValue.Builder
        public abstract static class Builder implements JobTriggerData.Builder<Builder> {
            @JsonCreator
            public static Builder create() {
                return new AutoValue_ArchiveExecutionJob_Data.Builder().type(TYPE_NAME);
            }

            @JsonProperty(FIELD_ARCHIVE_BACKEND_ID)
            public abstract Builder archiveBackendId(String archiveBackendId);

            @JsonProperty(FIELD_ARCHIVE_ID)
            public abstract Builder archiveId(String archiveId);

            @JsonProperty(FIELD_ARCHIVE_METADATA)
            public abstract Builder archiveMetadata(IndexArchiveMetadata archiveMetadata);

            @JsonProperty(FIELD_ARCHIVE_ACTION)
            public abstract Builder archiveAction(Action archiveAction);

            abstract Data autoBuild();

            public Data build() {
                type(TYPE_NAME);
                return autoBuild();
            }
        }
    }
}
