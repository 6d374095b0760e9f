// Stand-in for the host's factory of new index set configurations with the server's defaults.
package org.graylog2.indexer.indexset;

public class IndexSetConfigFactory {
    public IndexSetConfig.Builder createDefault() {
        return IndexSetConfig.builder();
    }
}
