// Stand-in for the host's store of index ranges, on MongoDB.
package org.graylog2.indexer.ranges;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
public class IndexRangeService {
    public static final String COLLECTION_NAME = "index_ranges";
    /** Oldest first. */
    private static final Comparator<IndexRange> BY_BEGIN = Comparator.comparing(IndexRange::begin)
            .thenComparing(IndexRange::indexName);

    private final MongoCollection<IndexRange> collection;

    @Inject
    public IndexRangeService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, IndexRange.class);
    }

    /**
     * Returns an empty Optional for an unknown index, where Graylog's service throws
     * NotFoundException.
     */
    public Optional<IndexRange> get(String indexName) {
        return Optional.ofNullable(collection.find(Filters.eq("index_name", indexName)).first());
    }

    public SortedSet<IndexRange> find(Bson query) {
        final SortedSet<IndexRange> ranges = new TreeSet<>(BY_BEGIN);
        try (Stream<IndexRange> stream = MongoUtils.stream(collection.find(query))) {
            stream.forEach(ranges::add);
        }
        return ranges;
    }

    public void save(IndexRange range) {
        collection.replaceOne(Filters.eq("index_name", range.indexName()), range, new ReplaceOptions().upsert(true));
    }
}
