/*
 * Stores investigation priority levels, each with a display text and an order number, in one
 * MongoDB collection. It offers text-filtered paging, lookups by id or exact text, the highest
 * number in use, and single-field updates by id.
 */
package org.zennoren.plugins.securityapp.investigations.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.asset.model.DBAssetService;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

/**
 * The investigation priority levels in "investigation_priorities".
 */
public class DBPriorityService {
    public static final String COLLECTION_NAME = "investigation_priorities";

    private final MongoCollection<Priority> collection;

    @Inject
    public DBPriorityService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Priority.class);
    }

    /**
     * One page of the priorities whose text contains the query (any case) and that pass the
     * filter, in sort order. The total counts the matches, the grand total every priority.
     */
    public PaginatedList<Priority> findPaginated(String query, int page, int perPage, Bson sort, Predicate<Priority> filter) {
        // A null or blank query filters nothing; otherwise the trimmed query is quoted so its
        // characters match literally, in any case, anywhere in the text: " p1 " matches "High P1",
        // but "P.1" does not match "P21".
        final Bson textFilter = query == null || query.isBlank()
                ? new Document()
                : Filters.regex(Priority.FIELD_TEXT, Pattern.quote(query.trim()), "i");
        // The helper takes sort before page, unlike this method's own parameter order.
        return DBAssetService.findPaginated(collection, textFilter, sort, page, perPage, filter);
    }

    public Optional<Priority> get(String id) {
        // A malformed id returns empty before any query is built from it.
        if (!ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public Optional<Priority> getByText(String text) {
        // Exact, case-sensitive match; when several levels share the text, whichever the query
        // returns first is given.
        return Optional.ofNullable(collection.find(Filters.eq(Priority.FIELD_TEXT, text)).first());
    }

    /**
     * The highest priority number in use, 0 when there is none.
     */
    public int getHighestPriority() {
        // Sorting by number descending and taking the first gives the maximum, e.g. 3 for levels
        // numbered 1, 2 and 3.
        final Priority highest = collection.find().sort(Sorts.descending(Priority.FIELD_PRIORITY)).first();
        return highest == null ? 0 : highest.priority();
    }

    public Stream<Priority> streamAll() {
        // Callers close the stream, as InvestigationService does with streams from the same
        // helper.
        return MongoUtils.stream(collection.find());
    }

    public Priority save(Priority priority) {
        // Returns a copy of the input carrying the id the insert reports.
        return priority.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(priority))).build();
    }

    public void updateText(String id, String text) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set(Priority.FIELD_TEXT, text));
    }

    public void updatePriority(String id, int priority) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set(Priority.FIELD_PRIORITY, priority));
    }

    public void delete(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
    }
}
