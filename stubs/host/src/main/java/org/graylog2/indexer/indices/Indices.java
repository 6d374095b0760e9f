// Stand-in for the host's index administration on the search cluster: indices, their mappings, flags and documents, in memory.
package org.graylog2.indexer.indices;

import jakarta.inject.Singleton;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.graylog2.indexer.IndexSet;

@Singleton
public class Indices {
    private final Map<String, IndexState> indices = new ConcurrentHashMap<>();

    private static class IndexState {
        final Map<String, Object> mapping;
        final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
        volatile boolean readOnly;
        volatile boolean reopened;

        IndexState(Map<String, Object> mapping) {
            this.mapping = mapping;
        }
    }

    public boolean exists(String index) {
        return indices.containsKey(index);
    }

    public boolean create(String index, IndexSet indexSet) {
        return create(index, indexSet, null);
    }

    /** False when the index already exists. */
    public boolean create(String index, IndexSet indexSet, @Nullable Map<String, Object> mapping) {
        return indices.putIfAbsent(index, new IndexState(mapping == null ? Map.of() : Map.copyOf(mapping))) == null;
    }

    public HealthStatus waitForRecovery(String index) {
        // Answers at once, green for a known index and red otherwise, where Graylog waits on the
        // cluster for the index to recover.
        return exists(index) ? HealthStatus.Green : HealthStatus.Red;
    }

    /** Throws the supplied exception unless the status is green. */
    public static <T extends Throwable> void checkIfHealthy(HealthStatus status, Function<HealthStatus, T> errorSupplier) throws T {
        if (status == HealthStatus.Red) {
            throw errorSupplier.apply(status);
        }
    }

    public void markIndexReopened(String index) {
        state(index).reopened = true;
    }

    public boolean isReopened(String index) {
        return state(index).reopened;
    }

    public void setReadOnly(String index) {
        state(index).readOnly = true;
    }

    public boolean isReadOnly(String index) {
        return state(index).readOnly;
    }

    public void refresh(String index) {
        // Only checks that the index exists, throwing IllegalArgumentException when it does not,
        // where Graylog asks the cluster to refresh the index.
        state(index);
    }

    public void delete(String index) {
        indices.remove(index);
    }

    public Optional<Map<String, Object>> getIndexMapping(String index) {
        return Optional.ofNullable(indices.get(index)).map(state -> state.mapping);
    }

    /** Writes a document; refused when the index is missing or read-only. */
    public void index(String index, String id, Map<String, Object> document) {
        final IndexState state = state(index);
        if (state.readOnly) {
            throw new IllegalStateException("Index <" + index + "> is read-only");
        }
        synchronized (state.documents) {
            state.documents.put(id, Map.copyOf(document));
        }
    }

    public List<Map<String, Object>> documents(String index) {
        final IndexState state = state(index);
        synchronized (state.documents) {
            return List.copyOf(state.documents.values());
        }
    }

    /** The document with this id in this index, if both exist. */
    public Optional<Map<String, Object>> get(String index, String id) {
        final IndexState state = indices.get(index);
        if (state == null) {
            return Optional.empty();
        }
        synchronized (state.documents) {
            return Optional.ofNullable(state.documents.get(id));
        }
    }

    /** The documents of every index by their ids, the indices in name order. */
    public Map<String, Map<String, Map<String, Object>>> documentsByIndexAndId() {
        final Map<String, Map<String, Map<String, Object>>> all = new LinkedHashMap<>();
        indices.keySet().stream().sorted().forEach(index -> {
            final IndexState state = indices.get(index);
            synchronized (state.documents) {
                all.put(index, new LinkedHashMap<>(state.documents));
            }
        });
        return all;
    }

    private IndexState state(String index) {
        final IndexState state = indices.get(index);
        if (state == null) {
            throw new IllegalArgumentException("Index <" + index + "> does not exist");
        }
        return state;
    }
}
