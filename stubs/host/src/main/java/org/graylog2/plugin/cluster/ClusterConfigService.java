// Stand-in for the host's cluster config store: one JSON document per config class, on MongoDB.
package org.graylog2.plugin.cluster;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.bson.Document;
import org.graylog2.database.MongoConnection;

@Singleton
public class ClusterConfigService {
    public static final String COLLECTION_NAME = "cluster_config";

    private final MongoCollection<Document> collection;
    private final ObjectMapper objectMapper;

    @Inject
    public ClusterConfigService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getMongoDatabase().getCollection(COLLECTION_NAME);
        this.objectMapper = objectMapper;
    }

    public <T> T get(Class<T> type) {
        final Document document = collection.find(Filters.eq("type", type.getCanonicalName())).first();
        return document == null ? null : objectMapper.convertValue(document.get("payload"), type);
    }

    public <T> T getOrDefault(Class<T> type, T defaultValue) {
        final T value = get(type);
        return value == null ? defaultValue : value;
    }

    @SuppressWarnings("unchecked")
    public <T> void write(T payload) {
        // A generated AutoValue class is stored under the class it implements, the one readers ask for.
        final Class<?> payloadClass = payload.getClass().getSimpleName().startsWith("AutoValue_")
                ? payload.getClass().getSuperclass() : payload.getClass();
        final String type = payloadClass.getCanonicalName();
        final Document document = new Document("type", type)
                .append("payload", new Document(objectMapper.convertValue(payload, Map.class)));
        // Only the stored document is replaced here; the host's service also stores when and by
        // which node the config was last updated, and posts a change event on its cluster event
        // bus.
        collection.replaceOne(Filters.eq("type", type), document, new ReplaceOptions().upsert(true));
    }
}
