package org.zennoren.plugins.datatiering;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Whether the search cluster can hold warm indices: it accepts file system repositories, and at
 * least one warm tier repository is ready.
 */
public record ClusterReadinessChecks(@JsonProperty("fs_repository_paths_configured") boolean fsRepositoryPathsConfigured,
                                     @JsonProperty("repository_ready") boolean repositoryReady) {
    @JsonProperty("ready")
    public boolean ready() {
        return fsRepositoryPathsConfigured && repositoryReady;
    }
}
