// Stand-in for the host's lookup table record.
package org.graylog2.lookup.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.database.MongoEntity;

public record LookupTableDto(@JsonProperty("id") String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") String description,
                             @JsonProperty("name") String name,
                             @JsonProperty("cache_id") String cacheId,
                             @JsonProperty("data_adapter_id") String dataAdapterId,
                             @JsonProperty("default_single_value_type") String defaultSingleValueType,
                             @JsonProperty("default_single_value") String defaultSingleValue,
                             @JsonProperty("default_multi_value_type") String defaultMultiValueType,
                             @JsonProperty("default_multi_value") String defaultMultiValue,
                             @JsonProperty("scope") String scope) implements MongoEntity {
    public static Builder builder() {
        return new Builder();
    }


    public static class Builder {
        private String id, title, description, name, cacheId, dataAdapterId, defaultSingleValueType, defaultSingleValue,
                defaultMultiValueType, defaultMultiValue, scope;

        public Builder id(String id) { this.id = id; return this; }
        public Builder title(String title) { this.title = title; return this; }
        public Builder description(String description) { this.description = description; return this; }
        public Builder name(String name) { this.name = name; return this; }
        public Builder cacheId(String cacheId) { this.cacheId = cacheId; return this; }
        public Builder dataAdapterId(String dataAdapterId) { this.dataAdapterId = dataAdapterId; return this; }
        public Builder defaultSingleValueType(String type) { this.defaultSingleValueType = type; return this; }
        public Builder defaultSingleValue(String value) { this.defaultSingleValue = value; return this; }
        public Builder defaultMultiValueType(String type) { this.defaultMultiValueType = type; return this; }
        public Builder defaultMultiValue(String value) { this.defaultMultiValue = value; return this; }
        public Builder scope(String scope) { this.scope = scope; return this; }

        /**
         * Unset fields stay null in this stub, while the host's generated builder throws when a
         * required one, such as the name, is missing.
         */
        public LookupTableDto build() {
            return new LookupTableDto(id, title, description, name, cacheId, dataAdapterId, defaultSingleValueType,
                    defaultSingleValue, defaultMultiValueType, defaultMultiValue, scope);
        }
    }
}
