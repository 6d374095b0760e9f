package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * The outcome of testing a team-sync config: a success carries what was found, a failure the
 * errors that stopped it.
 */
@JsonAutoDetect
@AutoValue
public abstract class TeamSyncBackendTestResult {
    @JsonProperty("success")
    public abstract boolean isSuccess();

    @JsonProperty("message")
    public abstract String message();

    @JsonProperty("result")
    public abstract Map<String, Object> result();

    @JsonProperty("errors")
    public abstract List<String> errors();

    public static TeamSyncBackendTestResult createSuccess(String message, Map<String, Object> result) {
        return new AutoValue_TeamSyncBackendTestResult(true, message, ImmutableMap.copyOf(result), ImmutableList.of());
    }

    public static TeamSyncBackendTestResult createFailure(String message, List<String> errors) {
        // Exception messages may be null, which the immutable list does not take.
        final List<String> nonNullErrors = errors.stream().map(String::valueOf).toList();
        return new AutoValue_TeamSyncBackendTestResult(false, message, ImmutableMap.of(), nonNullErrors);
    }
}
