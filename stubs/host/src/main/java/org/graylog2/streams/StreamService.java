// Stand-in for the host's store of streams, on MongoDB (collection "streams", one document of fields per stream, its index set by "index_set_id").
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
import org.graylog2.database.NotFoundException;
import org.graylog2.indexer.MongoIndexSet;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.plugin.streams.Stream;

public class StreamService {
    public static final String COLLECTION_NAME = "streams";

    private final MongoCollection<Document> collection;
    private final IndexSetService indexSetService;
    private final MongoIndexSet.Factory indexSetFactory;

    @Inject
    public StreamService(MongoConnection mongoConnection, IndexSetService indexSetService, MongoIndexSet.Factory indexSetFactory) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.indexSetService = indexSetService;
        this.indexSetFactory = indexSetFactory;
    }

    /** The stream with its index set (none when its index set is not stored). */
    public Stream load(String id) throws NotFoundException {
        final Document document = ObjectId.isValid(id) ? collection.find(Filters.eq("_id", new ObjectId(id))).first() : null;
        if (document == null) {
            throw new NotFoundException("Stream <" + id + "> not found");
        }
        final String indexSetId = document.getString("index_set_id");
        return new StreamImpl(document.getObjectId("_id"), document, List.of(), List.of(),
                indexSetId == null ? null : indexSetService.get(indexSetId).map(indexSetFactory::create).orElse(null));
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
