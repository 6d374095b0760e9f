// Stand-in for the host's index set template: a named configuration that new index sets start from.
package org.graylog2.indexer.indexset.template;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.mongojack.Id;
import org.mongojack.ObjectId;

public record IndexSetTemplate(@Id @ObjectId @JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("index_set_config") IndexSetConfig indexSetConfig) {
}
