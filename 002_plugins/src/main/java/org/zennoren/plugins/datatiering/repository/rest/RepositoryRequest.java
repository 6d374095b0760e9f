/*
 * Maps a request body onto a Repository, named either by the body's own name or by one the caller
 * passes, with absent settings turned into an empty map.
 */
package org.zennoren.plugins.datatiering.repository.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.zennoren.plugins.datatiering.repository.Repository;

/**
 * Body of the requests that create or update a warm tier repository.
 */
public record RepositoryRequest(@JsonProperty("name") String name,
                                @JsonProperty("type") String type,
                                @JsonProperty("settings") Map<String, String> settings) {
    public Repository toRepository() {
        return toRepository(name);
    }

    /**
     * The given name wins; the body's name is ignored on this path.
     */
    public Repository toRepository(String name) {
        return new Repository(name, type, settings == null ? Map.of() : settings);
    }
}
