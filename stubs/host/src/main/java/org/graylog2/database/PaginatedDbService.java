// Stand-in for the host's base of database services that keep one kind of document in one collection.
package org.graylog2.database;

import java.util.Optional;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.utils.MongoUtils;
import org.mongojack.JacksonDBCollection;

public abstract class PaginatedDbService<DTO> {
    protected final JacksonDBCollection<DTO, ObjectId> db;

    protected PaginatedDbService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper,
                                 Class<DTO> dtoClass, String collectionName) {
        this.db = JacksonDBCollection.wrap(mongoConnection.getDatabase().getCollection(collectionName),
                dtoClass, ObjectId.class, mapper.get());
    }

    /** A malformed id is an {@link IllegalArgumentException}. */
    public Optional<DTO> get(String id) {
        return Optional.ofNullable(db.findOne(MongoUtils.idEq(id)));
    }

    public DTO save(DTO dto) {
        return db.save(dto).getSavedObject();
    }

    public int delete(String id) {
        return db.removeById(new ObjectId(id)).getN();
    }

    public Stream<DTO> streamAll() {
        return db.find().toArray().stream();
    }
}
