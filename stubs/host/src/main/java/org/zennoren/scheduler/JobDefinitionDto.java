// Stand-in for the host's job definition: a titled job config that triggers point at.
package org.zennoren.scheduler;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonIgnoreProperties(ignoreUnknown = true)
public record JobDefinitionDto(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("config") JobDefinitionConfig config) {
    @JsonCreator
    public JobDefinitionDto {
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().id(id).title(title).description(description).config(config);
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private JobDefinitionConfig config;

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

        public Builder config(JobDefinitionConfig config) {
            this.config = config;
            return this;
        }

        public JobDefinitionDto build() {
            return new JobDefinitionDto(id, title, description, config);
        }
    }
}
