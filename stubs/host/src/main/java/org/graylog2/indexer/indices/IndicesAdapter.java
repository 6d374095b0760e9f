// Stand-in for the host's access to the search cluster's indices: the indices and their mappings kept in memory.
package org.graylog2.indexer.indices;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.graylog2.indexer.IndexNotFoundException;

@Singleton
public class IndicesAdapter {
    private final Map<String, Map<String, Object>> mappings = new ConcurrentSkipListMap<>();
    private final Indices indices;

    @Inject
    public IndicesAdapter(Indices indices) {
        this.indices = indices;
    }

    /** Creates the index on the cluster, where documents can then be written to it. */
    public void create(String index) {
        mappings.putIfAbsent(index, new HashMap<>());
        indices.create(index, null);
    }

    /** The names of the indices that start with the prefix, in name order. */
    public List<String> indices(String prefix) {
        return mappings.keySet().stream().filter(index -> index.startsWith(prefix)).toList();
    }

    public Map<String, Object> mapping(String index) {
        return mappings.get(index);
    }

    /**
     * Sets the mapping of the type on every index the filter matches (a trailing "*" matches any
     * rest of the name).
     */
    public void updateIndexMapping(String indexFilter, String type, Map<String, Object> mapping) {
        final List<String> matching = indexFilter.endsWith("*")
                ? indices(indexFilter.substring(0, indexFilter.length() - 1))
                : mappings.containsKey(indexFilter) ? List.of(indexFilter) : List.of();
        if (matching.isEmpty()) {
            throw new IndexNotFoundException("index_not_found_exception: no such index [" + indexFilter + "]");
        }
        matching.forEach(index -> mappings.get(index).put(type, mapping));
    }
}
