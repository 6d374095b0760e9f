// Stand-in for the legacy mongojack 2 collection wrapper (gone from mongojack 4), over mongojack 4's JacksonMongoCollection.
package org.mongojack;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.WriteConcernResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import org.bson.BsonDocument;
import org.bson.BsonDocumentWrapper;
import org.bson.BsonInt32;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.UuidRepresentation;
import org.bson.conversions.Bson;

public class JacksonDBCollection<T, K> {
    private final DBCollection dbCollection;
    private final JacksonMongoCollection<T> collection;

    private JacksonDBCollection(DBCollection dbCollection, JacksonMongoCollection<T> collection) {
        this.dbCollection = dbCollection;
        this.collection = collection;
    }

    public static <T, K> JacksonDBCollection<T, K> wrap(DBCollection dbCollection, Class<T> type, Class<K> keyType,
                                                        ObjectMapper objectMapper) {
        final var database = dbCollection.getDB().getMongoClient().getDatabase(dbCollection.getDB().getName());
        return new JacksonDBCollection<>(dbCollection, JacksonMongoCollection.builder()
                .withObjectMapper(objectMapper)
                .build(database, dbCollection.getName(), type, UuidRepresentation.UNSPECIFIED));
    }

    public DBCollection getDbCollection() {
        return dbCollection;
    }

    public DBCursor<T> find() {
        return new DBCursor<>(collection.find());
    }

    public DBCursor<T> find(Bson query) {
        return new DBCursor<>(collection.find(query));
    }

    public T findOne(Bson query) {
        return collection.find(query).first();
    }

    public long getCount() {
        return collection.countDocuments();
    }

    public long getCount(Bson query) {
        return collection.countDocuments(query);
    }

    public void createIndex(DBObject keys, DBObject options) {
        dbCollection.createIndex(keys, options);
    }

    /**
     * Inserts the object when it has no id yet, else replaces (or inserts) the stored one. The saved
     * object is read back, so an immutable object comes back with its generated id too. A duplicate
     * key is a {@link DuplicateKeyException}, as on the legacy API.
     */
    public WriteResult<T, K> save(T object) {
        final BsonDocument document = BsonDocumentWrapper.asBsonDocument(object, collection.getCodecRegistry());
        final MongoCollection<BsonDocument> documents = dbCollection.getDB().getMongoClient()
                .getDatabase(dbCollection.getDB().getName()).getCollection(dbCollection.getName(), BsonDocument.class);
        final BsonValue id;
        try {
            if (document.containsKey("_id")) {
                id = document.get("_id");
                documents.replaceOne(Filters.eq("_id", id), document, new ReplaceOptions().upsert(true));
            } else {
                id = new BsonObjectId();
                final BsonDocument withId = new BsonDocument("_id", id);
                withId.putAll(document);
                documents.insertOne(withId);
            }
        } catch (MongoWriteException e) {
            if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                throw e;
            }
            throw new DuplicateKeyException(new BsonDocument("ok", new BsonInt32(0))
                    .append("code", new BsonInt32(e.getCode()))
                    .append("errmsg", new BsonString(e.getError().getMessage())),
                    e.getServerAddress(), WriteConcernResult.unacknowledged());
        }
        // Here n is always 1 for a save, while mongojack 2 passed on the count that the driver
        // reported.
        return new WriteResult<>(collection.find(Filters.eq("_id", id)).first(), 1);
    }

    public WriteResult<T, K> remove(Bson query) {
        return new WriteResult<>(null, (int) collection.deleteMany(query).getDeletedCount());
    }

    public WriteResult<T, K> removeById(K id) {
        return new WriteResult<>(null, (int) collection.removeById(id).getDeletedCount());
    }

    /** Updates the first document that matches, as the legacy API did. */
    public WriteResult<T, K> update(Bson query, Bson update) {
        return new WriteResult<>(null, (int) collection.updateOne(query, update).getMatchedCount());
    }
}
