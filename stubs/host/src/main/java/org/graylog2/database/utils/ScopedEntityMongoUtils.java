// Stand-in for the host's helpers that create and delete scoped entities, honouring their scope's mutability.
package org.graylog2.database.utils;

import com.mongodb.client.MongoCollection;

import jakarta.ws.rs.BadRequestException;

import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.entities.ScopedEntity;

public class ScopedEntityMongoUtils<T extends ScopedEntity> {
    private final MongoCollection<T> collection;
    private final EntityScopeService entityScopeService;

    public ScopedEntityMongoUtils(MongoCollection<T> collection, EntityScopeService entityScopeService) {
        this.collection = collection;
        this.entityScopeService = entityScopeService;
    }

    /** Inserts the entity (its scope must be known) and returns the new id. */
    public String create(T entity) {
        entityScopeService.isMutable(entity);
        return MongoUtils.insertedIdAsString(collection.insertOne(entity));
    }

    public boolean isMutable(T entity) {
        return entityScopeService.isMutable(entity);
    }

    public void ensureMutability(T entity) {
        if (!isMutable(entity)) {
            throw new BadRequestException("Immutable entity cannot be modified");
        }
    }

    /** Deletes the entity unless its scope forbids it; false when no entity has this id. */
    public boolean deleteById(String id) {
        final T entity = collection.find(MongoUtils.idEq(id)).first();
        if (entity == null) {
            return false;
        }
        ensureMutability(entity);
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }

    /** Deletes the entity whatever its scope. */
    public long forceDelete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount();
    }
}
