// Stand-in for the host's stored index set settings.
package org.graylog2.indexer.indexset;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

@JsonIgnoreProperties(ignoreUnknown = true)
public record IndexSetConfig(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                             @JsonProperty("title") String title,
                             @JsonProperty("description") @Nullable String description,
                             @JsonProperty("index_prefix") String indexPrefix) {
    @JsonCreator
    public IndexSetConfig {
    }
}
