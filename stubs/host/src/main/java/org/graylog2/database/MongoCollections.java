// Stand-in for the host's factory of typed MongoDB collections (Jackson-mapped documents).
package org.graylog2.database;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.bson.UuidRepresentation;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.entities.ScopedEntity;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.database.utils.ScopedEntityMongoUtils;
import org.mongojack.JacksonMongoCollection;

@Singleton
public class MongoCollections {
    private final MongoJackObjectMapperProvider objectMapperProvider;
    private final MongoConnection mongoConnection;

    @Inject
    public MongoCollections(MongoJackObjectMapperProvider objectMapperProvider, MongoConnection mongoConnection) {
        this.objectMapperProvider = objectMapperProvider;
        this.mongoConnection = mongoConnection;
    }

    public <T> MongoCollection<T> collection(String collectionName, Class<T> valueType) {
        return JacksonMongoCollection.builder()
                .withObjectMapper(objectMapperProvider.get())
                .build(mongoConnection.getMongoDatabase(), collectionName, valueType, UuidRepresentation.UNSPECIFIED);
    }

    public <T> MongoPaginationHelper<T> paginationHelper(MongoCollection<T> collection) {
        return new MongoPaginationHelper<>(collection);
    }

    public <T> MongoUtils<T> utils(MongoCollection<T> collection) {
        return new MongoUtils<>(collection, objectMapperProvider.get());
    }

    public <T extends ScopedEntity> ScopedEntityMongoUtils<T> scopedEntityUtils(MongoCollection<T> collection,
                                                                              EntityScopeService entityScopeService) {
        return new ScopedEntityMongoUtils<>(collection, entityScopeService);
    }
}
