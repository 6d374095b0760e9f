// Stand-in for the host's look-up of the search engine's version: the in-memory indices of this host act as OpenSearch.
package org.graylog2.storage.providers;

import jakarta.inject.Singleton;

import org.graylog2.storage.SearchVersion;

@Singleton
public class ElasticsearchVersionProvider {
    public SearchVersion get() {
        return new SearchVersion(SearchVersion.Distribution.OPENSEARCH);
    }
}
