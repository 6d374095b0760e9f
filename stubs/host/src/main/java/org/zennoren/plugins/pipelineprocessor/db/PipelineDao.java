// Stand-in for the host's stored processing pipeline.
package org.zennoren.plugins.pipelineprocessor.db;

import com.fasterxml.jackson.annotation.JsonProperty;

public record PipelineDao(@JsonProperty("id") String id,
                          @JsonProperty("title") String title,
                          @JsonProperty("description") String description,
                          @JsonProperty("source") String source) {
}
