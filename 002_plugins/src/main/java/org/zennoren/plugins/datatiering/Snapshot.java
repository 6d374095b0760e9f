package org.zennoren.plugins.datatiering;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

import java.util.List;

/**
 * A snapshot of one index in a warm tier repository, as the search cluster reports it. Rollover
 * names each snapshot like its index.
 */
public record Snapshot(@JsonProperty("name") String name,
                       @JsonProperty("state") State state,
                       @JsonProperty("failure_reason") @Nullable String failureReason,
                       @JsonProperty("shard_failure_reasons") List<ShardFailureReason> shardFailureReasons) {
    public enum State {
        IN_PROGRESS,
        SUCCESS,
        FAILED,
        PARTIAL,
        INCOMPATIBLE
    }

    public record ShardFailureReason(@JsonProperty("shard_id") int shardId, @JsonProperty("reason") String reason) {
    }
}
