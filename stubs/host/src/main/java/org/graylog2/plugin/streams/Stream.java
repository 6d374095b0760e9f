// Stand-in for the host's stream: a named route of messages into an index set.
package org.graylog2.plugin.streams;

import org.graylog2.indexer.IndexSet;
import org.graylog2.plugin.database.Persisted;

public interface Stream extends Persisted {
    IndexSet getIndexSet();

    String getTitle();

    enum MatchingType {
        DEFAULT
    }
}
