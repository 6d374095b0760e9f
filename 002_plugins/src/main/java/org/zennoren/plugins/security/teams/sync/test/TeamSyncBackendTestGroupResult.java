package org.zennoren.plugins.security.teams.sync.test;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * One group found by a team-sync test, with the statistics the remote directory gave for it
 * (empty when it gave none).
 */
@JsonAutoDetect
@AutoValue
public abstract class TeamSyncBackendTestGroupResult {
    @JsonProperty("id")
    public abstract String id();

    @JsonProperty("name")
    public abstract String name();

    @Nullable
    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("stats")
    public abstract Map<String, Object> stats();

    public static TeamSyncBackendTestGroupResult create(String id, String name, @Nullable String description,
                                                        Map<String, Object> stats) {
        return new AutoValue_TeamSyncBackendTestGroupResult(id, name, description, ImmutableMap.copyOf(stats));
    }
}
