// Stand-in for the host's helpers around typed MongoDB collections.
package org.graylog2.database.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.InsertOneResult;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.bson.BsonValue;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class MongoUtils<T> {
    private final MongoCollection<T> collection;
    private final ObjectMapper objectMapper;

    public MongoUtils(MongoCollection<T> collection, ObjectMapper objectMapper) {
        this.collection = collection;
        this.objectMapper = objectMapper;
    }

    /** A stream over the iterable whose cursor is closed when the stream is closed. */
    public static <T> Stream<T> stream(MongoIterable<T> iterable) {
        final var cursor = iterable.iterator();
        return StreamSupport.stream(java.util.Spliterators.spliteratorUnknownSize(cursor, 0), false)
                .onClose(cursor::close);
    }

    /** The document with this id; empty when there is none or the id is no ObjectId. */
    public Optional<T> getById(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(idEq(id)).first());
    }

    public static Bson idEq(String id) {
        return Filters.eq("_id", new ObjectId(id));
    }

    public static Bson stringIdsIn(Collection<String> ids) {
        return Filters.in("_id", ids.stream().map(ObjectId::new).toList());
    }

    public static String insertedIdAsString(InsertOneResult result) {
        final BsonValue id = Objects.requireNonNull(result.getInsertedId(), "no id was inserted");
        return id.isObjectId() ? id.asObjectId().getValue().toHexString() : id.asString().getValue();
    }
}
