/*
 * Serialized under snake_case names. The archived range uses java.time Instants, while the start
 * and next-run times use Joda DateTimes alongside the scheduler's trigger status. The action and
 * stream id may be null.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.zennoren.scheduler.JobTriggerStatus;

/**
 * The state of one queued or running data warehouse job, for the progress view.
 */
public record DataWarehouseJobProgress(@JsonProperty("id") String id,
                                       @JsonProperty("job_type") JobType jobType,
                                       @JsonProperty("action") @Nullable String action,
                                       @JsonProperty("archives") List<String> archives,
                                       @JsonProperty("timestamp_from") Instant timestampFrom,
                                       @JsonProperty("timestamp_to") Instant timestampTo,
                                       @JsonProperty("status") JobTriggerStatus status,
                                       @JsonProperty("percent_done") int percentDone,
                                       @JsonProperty("started_at") DateTime startedAt,
                                       @JsonProperty("next_time") DateTime nextTime,
                                       @JsonProperty("is_cancelable") boolean isCancelable,
                                       @JsonProperty("is_manual") boolean isManual,
                                       @JsonProperty("stream_id") @Nullable String streamId) {
    /**
     * Jackson writes it by constant name into the job_type property.
     */
    public enum JobType {
        RESTORE,
        DELETE,
        OPTIMIZE
    }
}
