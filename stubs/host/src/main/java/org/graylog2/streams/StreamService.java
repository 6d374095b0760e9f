// Stand-in for the host's store of streams, on MongoDB (collection "streams", one document of fields per stream).
package org.graylog2.streams;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoConnection;
import org.graylog2.plugin.streams.Stream;

public class StreamService {
    public static final String COLLECTION_NAME = "streams";

    private final MongoCollection<Document> collection;

    @Inject
    public StreamService(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
    }

    /** Stores the stream's fields under its id, replacing what was stored; returns the id. */
    public String save(Stream stream) {
        final Document document = new Document("_id", new ObjectId(stream.getId()));
        // Dates are stored as BSON dates.
        ((StreamImpl) stream).getFields().forEach((key, value) ->
                document.append(key, value instanceof org.joda.time.DateTime date ? date.toDate() : value));
        collection.replaceOne(Filters.eq("_id", document.get("_id")), document, new ReplaceOptions().upsert(true));
        return stream.getId();
    }

    public List<Stream> loadAllWithIndexSet(String indexSetId) {
        final List<Stream> streams = new ArrayList<>();
        for (Document document : collection.find(Filters.eq("index_set_id", indexSetId))) {
            streams.add(new StreamImpl(document.getObjectId("_id"), document, List.of(), List.of(), null));
        }
        return streams;
    }

    /** Creates a stream with this title and returns its id. */
    public String create(String title) {
        final ObjectId id = new ObjectId();
        collection.insertOne(new Document("_id", id).append("title", title));
        return id.toHexString();
    }

    /** The titles of the given streams that exist, by stream id. */
    public Map<String, String> loadStreamTitles(Collection<String> streamIds) {
        final Map<String, String> titles = new HashMap<>();
        final var ids = streamIds.stream().filter(ObjectId::isValid).map(ObjectId::new).toList();
        collection.find(Filters.in("_id", ids))
                .forEach(document -> titles.put(document.getObjectId("_id").toHexString(), document.getString("title")));
        return titles;
    }
}
