// Stand-in for the host's stored index set settings.
package org.graylog2.indexer.indexset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import javax.annotation.Nullable;

import org.graylog2.datatiering.DataTieringConfig;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Holds only a few of the settings in Graylog's IndexSetConfig, which also carries shards,
 * replicas, and rotation and retention strategies.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public record IndexSetConfig(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") @Nullable String description,
                             @JsonProperty("index_prefix") String indexPrefix,
                             @JsonProperty("data_tiering") @Nullable DataTieringConfig dataTieringConfig,
                             @JsonProperty("index_template_type") Optional<String> indexTemplateType,
                             @JsonProperty("index_template_name") @Nullable String indexTemplateName,
                             @JsonProperty("regular") Optional<Boolean> isRegular) {
    @JsonCreator
    public IndexSetConfig {
        indexTemplateType = indexTemplateType == null ? Optional.empty() : indexTemplateType;
        isRegular = isRegular == null ? Optional.empty() : isRegular;
    }

    public IndexSetConfig(String id, String title, String description, String indexPrefix) {
        this(id, title, description, indexPrefix, null, Optional.empty(), null, Optional.empty());
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder().id(id).title(title).description(description).indexPrefix(indexPrefix).dataTieringConfig(dataTieringConfig)
                .indexTemplateType(indexTemplateType.orElse(null)).indexTemplateName(indexTemplateName)
                .isRegular(isRegular.orElse(null));
    }

    public static class Builder {
        private String id;
        private String title;
        private String description;
        private String indexPrefix;
        private DataTieringConfig dataTieringConfig;
        private String indexTemplateType;
        private String indexTemplateName;
        private Boolean isRegular;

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

        public Builder indexPrefix(String indexPrefix) {
            this.indexPrefix = indexPrefix;
            return this;
        }

        public Builder dataTieringConfig(DataTieringConfig dataTieringConfig) {
            this.dataTieringConfig = dataTieringConfig;
            return this;
        }

        public Builder indexTemplateType(String indexTemplateType) {
            this.indexTemplateType = indexTemplateType;
            return this;
        }

        public Builder indexTemplateName(String indexTemplateName) {
            this.indexTemplateName = indexTemplateName;
            return this;
        }

        public Builder isRegular(Boolean isRegular) {
            this.isRegular = isRegular;
            return this;
        }

        /**
         * Builds with null in any field that was never set, while Graylog's AutoValue builder
         * throws when a required field such as the title or index prefix is missing.
         */
        public IndexSetConfig build() {
            return new IndexSetConfig(id, title, description, indexPrefix, dataTieringConfig,
                    Optional.ofNullable(indexTemplateType), indexTemplateName, Optional.ofNullable(isRegular));
        }
    }
}
