// Stand-in for the host's document that can be written to an index.
package org.graylog2.indexer.messages;

import java.util.Map;

public interface Indexable {
    String getId();

    Map<String, Object> toElasticSearchObject();
}
