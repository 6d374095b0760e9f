// Stand-in for the host's lookup cache record; its configuration is kept as plain JSON values.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.graylog2.database.MongoEntity;

public record CacheDto(@JsonProperty("id") String id,
                       @JsonProperty("title") String title,
                       @JsonProperty("description") String description,
                       @JsonProperty("name") String name,
                       @JsonProperty("config") Map<String, Object> config,
                       @JsonProperty("scope") String scope) implements MongoEntity {
    public static Builder builder() {
        return new Builder();
    }


    public static class Builder {
        private String id, title, description, name, scope;
        private Map<String, Object> config;

        public Builder id(String id) { this.id = id; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder config(Map<String, Object> config) { this.config = config; return this; }
        public Builder scope(String scope) { this.scope = scope; return this; }

        /**
         * Unset fields stay null in this stub, while the host's generated builder throws when a
         * required one, such as the name or config, is missing.
         */
        public CacheDto build() {
            return new CacheDto(id, title, description, name, config, scope);
        }
    }
}
