// Stand-in for the host's search explain hook: which queried streams keep data outside the indexer.
package org.zennoren.plugins.views.search.explain;

import java.util.Set;

public interface StreamQueryExplainer {
    Set<DataRoutedStream> explain(StreamQueryInfo streamQueryInfo);
}
