/*
 * Holds a backend's stored form, with a mutable builder for making one or editing a copy.
 * toBuilder copies every field, so a caller can change one and build a new record while the
 * original stays as it was.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A data warehouse backend as stored in MongoDB. Titles are unique.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseBackendConfig(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                                         @JsonProperty("title") String title,
                                         @JsonProperty("description") @Nullable String description,
                                         @JsonProperty("settings") DataWarehouseBackendSettingsDTO settings) {
    @JsonCreator
    public DataWarehouseBackendConfig {
    }

    /**
     * Starts empty: every field is null until set, and build checks none of them.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        // Copies all four fields, so toBuilder().title(newTitle).build() keeps the id, description
        // and settings.
        return new Builder().id(id).title(title).description(description).settings(settings);
    }

    /**
     * Each setter overwrites its field and returns the same builder, so calls chain.
     */
    public static class Builder {
        private String id;
        private String title;
        private String description;
        private DataWarehouseBackendSettingsDTO settings;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder settings(DataWarehouseBackendSettingsDTO settings) {
            this.settings = settings;
            return this;
        }

        public DataWarehouseBackendConfig build() {
            return new DataWarehouseBackendConfig(id, title, description, settings);
        }
    }
}
