// Stand-in for the host's index set: a group of indices sharing a prefix, written through its write index alias.
package org.graylog2.indexer;

import org.graylog2.indexer.indexset.IndexSetConfig;

public interface IndexSet {
    IndexSetConfig getConfig();

    String getIndexPrefix();

    /** The index that documents written to this index set go to. */
    String getWriteIndexAlias();
}
