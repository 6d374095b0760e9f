// Stand-in for the host's index set: a group of indices sharing a prefix, written through its write index alias.
package org.graylog2.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;

public interface IndexSet {
    IndexSetConfig getConfig();

    String getIndexPrefix();

    /** The index that documents written to this index set go to. */
    String getWriteIndexAlias();

    /** Creates the set's first index when it has none (index sets built by {@link MongoIndexSet.Factory}). */
    default void setUp() {
        throw new UnsupportedOperationException("This index set does not manage its indices");
    }

    /** Starts a new index that receives the writes from now on (index sets built by {@link MongoIndexSet.Factory}). */
    default void cycle() {
        throw new UnsupportedOperationException("This index set does not manage its indices");
    }

    /** The newest index of the set, the one its write alias points to. */
    default String getNewestIndex() {
        return getWriteIndexAlias();
    }
}
