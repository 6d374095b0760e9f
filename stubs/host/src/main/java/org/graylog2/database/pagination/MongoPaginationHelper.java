// Stand-in for the host's paged queries on a typed collection, with an optional in-memory filter of the results.
package org.graylog2.database.pagination;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

public class MongoPaginationHelper<T> {
    private final MongoCollection<T> collection;
    private final Bson filter;
    private final Bson sort;
    private final int perPage;

    public MongoPaginationHelper(MongoCollection<T> collection) {
        this(collection, Filters.empty(), null, 0);
    }

    private MongoPaginationHelper(MongoCollection<T> collection, Bson filter, Bson sort, int perPage) {
        this.collection = collection;
        this.filter = filter;
        this.sort = sort;
        this.perPage = perPage;
    }

    public MongoPaginationHelper<T> filter(Bson filter) {
        return new MongoPaginationHelper<>(collection, filter == null ? Filters.empty() : filter, sort, perPage);
    }

    public MongoPaginationHelper<T> sort(Bson sort) {
        return new MongoPaginationHelper<>(collection, filter, sort, perPage);
    }

    public MongoPaginationHelper<T> perPage(int perPage) {
        return new MongoPaginationHelper<>(collection, filter, sort, perPage);
    }

    /** Page numbers start at 1; a per-page of 0 means all on one page. The total counts the selected documents. */
    public PaginatedList<T> page(int page, Predicate<T> selector) {
        final var found = sort == null ? collection.find(filter) : collection.find(filter).sort(sort);
        final List<T> all;
        try (Stream<T> stream = MongoUtils.stream(found)) {
            all = stream.filter(selector).toList();
        }
        final int from = perPage > 0 ? Math.min(all.size(), Math.max(0, page - 1) * perPage) : 0;
        final int to = perPage > 0 ? Math.min(all.size(), from + perPage) : all.size();
        return new PaginatedList<>(all.subList(from, to), all.size(), page, perPage);
    }
}
