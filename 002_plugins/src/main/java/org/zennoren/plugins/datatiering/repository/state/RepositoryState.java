package org.zennoren.plugins.datatiering.repository.state;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nullable;

/**
 * A registered repository and whether the search cluster can use it; when it can't, the reason.
 */
public record RepositoryState(@JsonProperty("name") String name,
                              @JsonProperty("type") String type,
                              @JsonProperty("ready") boolean ready,
                              @JsonProperty("error") @Nullable String error) {
}
