package org.zennoren.plugins.archive.indexer;

import org.graylog2.indexer.IndexSet;
import org.graylog2.indexer.indexset.IndexSetConfig;

/**
 * The archive index set, seen with one restored index as its write index, so that documents
 * written through it land in that index.
 */
public class ArchiveIndexSetWrapper implements IndexSet {
    private final IndexSet indexSet;
    private final String indexName;

    public ArchiveIndexSetWrapper(IndexSet indexSet, String indexName) {
        this.indexSet = indexSet;
        this.indexName = indexName;
    }

    @Override
    public IndexSetConfig getConfig() {
        return indexSet.getConfig();
    }

    @Override
    public String getIndexPrefix() {
        return indexSet.getIndexPrefix();
    }

    @Override
    public String getWriteIndexAlias() {
        return indexName;
    }
}
