package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;

/**
 * Index naming for restored data.
 */
public class IndexTools {
    /**
     * The name a restored index gets in the given index set: the set's prefix, a dash and the
     * archived index's name, e.g. "restored-archive-logs_5".
     */
    public String restoredIndexName(String indexName, IndexSet indexSet) {
        return indexSet.getIndexPrefix() + "-" + indexName;
    }
}
