// Stand-in for the host's message search over the in-memory indices.
package org.graylog2.indexer.searches;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.ResultMessageFactory;

@Singleton
public class Searches {
    private final Indices indices;
    private final ResultMessageFactory resultMessageFactory;

    @Inject
    public Searches(Indices indices, ResultMessageFactory resultMessageFactory) {
        this.indices = indices;
        this.resultMessageFactory = resultMessageFactory;
    }

    /**
     * Every document of every index matching the query and the filter, from the offset on, at most
     * limit of them (0: no limit). Documents carry no time here, so the range is not applied.
     */
    public SearchResult search(SearchesConfig config) {
        final List<ResultMessage> results = new ArrayList<>();
        indices.documentsByIndexAndId().forEach((index, documents) -> documents.forEach((id, source) -> {
            if (matches(id, source, config.query()) && matches(id, source, config.filter())) {
                results.add(resultMessageFactory.parseFromSource(id, index, source));
            }
        }));
        return new SearchResult(results.stream()
                .skip(config.offset())
                .limit(config.limit() > 0 ? config.limit() : Long.MAX_VALUE)
                .toList());
    }

    /**
     * The query language of the callers: terms {@code field:value} joined by {@code OR}; {@code _id} is the
     * document id; a list field matches when it holds the value. A blank query or {@code *} matches all.
     */
    private static boolean matches(String id, Map<String, Object> source, String query) {
        if (query == null || query.isBlank() || query.trim().equals("*")) {
            return true;
        }
        return Arrays.stream(query.split("\\s+OR\\s+")).anyMatch(term -> {
            final int colon = term.indexOf(':');
            if (colon < 0) {
                return false;
            }
            final String field = term.substring(0, colon).trim();
            final String value = term.substring(colon + 1).trim();
            final Object actual = field.equals("_id") ? id : source.get(field);
            return actual instanceof Collection<?> values
                    ? values.stream().anyMatch(v -> Objects.equals(String.valueOf(v), value))
                    : actual != null && String.valueOf(actual).equals(value);
        });
    }
}
