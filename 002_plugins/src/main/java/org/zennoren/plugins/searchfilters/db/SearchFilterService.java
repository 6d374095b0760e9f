package org.zennoren.plugins.searchfilters.db;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.zennoren.plugins.searchfilters.model.SearchFilter;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * Stores the search filters in "search_filters". Saving a filter without an id inserts it under a
 * new id; one with an id replaces the stored filter.
 */
public class SearchFilterService {
    public static final String COLLECTION_NAME = "search_filters";

    private final MongoCollection<SearchFilter> collection;

    @Inject
    public SearchFilterService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SearchFilter.class);
    }

    /** A malformed id is an IllegalArgumentException. */
    public Optional<SearchFilter> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public List<SearchFilter> getAll(Predicate<SearchFilter> filter) {
        try (Stream<SearchFilter> stream = MongoUtils.stream(collection.find())) {
            return stream.filter(filter).toList();
        }
    }

    public SearchFilter save(SearchFilter searchFilter) {
        if (searchFilter.id() == null) {
            return get(MongoUtils.insertedIdAsString(collection.insertOne(searchFilter))).orElseThrow();
        }
        collection.replaceOne(MongoUtils.idEq(searchFilter.id()), searchFilter);
        return searchFilter;
    }

    public void delete(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
    }
}
