// Stand-in for the host's scheduler trigger: when a job definition runs next, with which data, in which state.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.scheduler.schedule.JobSchedule;

@JsonIgnoreProperties(ignoreUnknown = true)
public record JobTriggerDto(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                            @JsonProperty("job_definition_id") String jobDefinitionId,
                            @JsonProperty("job_definition_type") @Nullable String jobDefinitionType,
                            @JsonProperty("start_time") DateTime startTime,
                            @JsonProperty("next_time") DateTime nextTime,
                            @JsonProperty("triggered_at") Optional<DateTime> triggeredAt,
                            @JsonProperty("created_at") DateTime createdAt,
                            @JsonProperty("status") JobTriggerStatus status,
                            @JsonProperty("is_cancelled") boolean isCancelled,
                            @JsonProperty("lock") JobTriggerLock lock,
                            @JsonProperty("schedule") JobSchedule schedule,
                            @JsonProperty("data") Optional<JobTriggerData> data,
                            @JsonProperty("constraints") Set<String> constraints) {
    @JsonCreator
    public JobTriggerDto {
        triggeredAt = triggeredAt == null ? Optional.empty() : triggeredAt;
        data = data == null ? Optional.empty() : data;
        constraints = constraints == null ? Set.of() : Set.copyOf(constraints);
        lock = lock == null ? JobTriggerLock.empty() : lock;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        final Builder builder = new Builder();
        builder.id = id;
        builder.jobDefinitionId = jobDefinitionId;
        builder.jobDefinitionType = jobDefinitionType;
        builder.startTime = startTime;
        builder.nextTime = nextTime;
        builder.triggeredAt = triggeredAt.orElse(null);
        builder.createdAt = createdAt;
        builder.status = status;
        builder.isCancelled = isCancelled;
        builder.lock = lock;
        builder.schedule = schedule;
        builder.data = data.orElse(null);
        builder.constraints = constraints;
        return builder;
    }

    public static class Builder {
        private String id;
        private String jobDefinitionId;
        private String jobDefinitionType;
        private DateTime startTime;
        private DateTime nextTime;
        private DateTime triggeredAt;
        private DateTime createdAt;
        private JobTriggerStatus status = JobTriggerStatus.RUNNABLE;
        private boolean isCancelled;
        private JobTriggerLock lock = JobTriggerLock.empty();
        private JobSchedule schedule;
        private JobTriggerData data;
        private Set<String> constraints = Set.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder jobDefinitionId(String jobDefinitionId) {
            this.jobDefinitionId = jobDefinitionId;
            return this;
        }

        public Builder jobDefinitionType(String jobDefinitionType) {
            this.jobDefinitionType = jobDefinitionType;
            return this;
        }

        public Builder nextTime(DateTime nextTime) {
            this.nextTime = nextTime;
            return this;
        }

        public Builder triggeredAt(DateTime triggeredAt) {
            this.triggeredAt = triggeredAt;
            return this;
        }

        public Builder status(JobTriggerStatus status) {
            this.status = status;
            return this;
        }

        public Builder lock(JobTriggerLock lock) {
            this.lock = lock;
            return this;
        }

        public Builder schedule(JobSchedule schedule) {
            this.schedule = schedule;
            return this;
        }

        public Builder data(@Nullable JobTriggerData data) {
            this.data = data;
            return this;
        }

        public Builder constraints(Set<String> constraints) {
            this.constraints = constraints;
            return this;
        }

        /** A trigger without a time starts now. */
        public JobTriggerDto build() {
            final DateTime now = DateTime.now(DateTimeZone.UTC);
            final DateTime start = startTime == null ? now : startTime;
            return new JobTriggerDto(id, jobDefinitionId, jobDefinitionType, start, nextTime == null ? start : nextTime,
                    Optional.ofNullable(triggeredAt), createdAt == null ? now : createdAt, status, isCancelled, lock,
                    schedule, Optional.ofNullable(data), constraints);
        }
    }
}
