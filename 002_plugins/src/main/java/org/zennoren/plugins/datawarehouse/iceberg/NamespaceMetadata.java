package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The properties kept on a stream's namespace: the backend that holds its data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record NamespaceMetadata(@JsonProperty("backend_id") String backendId) {
    @JsonCreator
    public NamespaceMetadata {
    }
}
