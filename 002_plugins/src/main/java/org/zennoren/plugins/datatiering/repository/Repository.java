package org.zennoren.plugins.datatiering.repository;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A snapshot repository of the search cluster: its name, its type (e.g. "fs") and the type's
 * settings (e.g. "location").
 */
public record Repository(@JsonProperty("name") String name,
                         @JsonProperty("type") String type,
                         @JsonProperty("settings") Map<String, String> settings) {
}
