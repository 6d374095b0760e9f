// Stand-in for the host's storage of lookup entities: kept in memory on this one node, found by id or name.
package org.graylog2.lookup.db;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoEntity;

abstract class InMemoryLookupEntities<T extends MongoEntity> {
    final Map<String, T> entities = new ConcurrentHashMap<>();
    private final Function<T, String> name;
    private final BiFunction<T, String, T> withId;

    InMemoryLookupEntities(Function<T, String> name, BiFunction<T, String, T> withId) {
        this.name = name;
        this.withId = withId;
    }

    public Optional<T> get(String idOrName) {
        final T byId = entities.get(idOrName);
        return byId != null ? Optional.of(byId)
                : entities.values().stream().filter(e -> Objects.equals(name.apply(e), idOrName)).findFirst();
    }

    /** Stores the entity, under a new id when it has none. */
    public T save(T entity) {
        final T toSave = entity.id() == null ? withId.apply(entity, new ObjectId().toHexString()) : entity;
        entities.put(toSave.id(), toSave);
        return toSave;
    }

    public T forceSave(T entity) {
        entities.put(entity.id(), entity);
        return entity;
    }

    public void deleteAndPostEventImmutable(String id) {
        entities.remove(id);
    }

    public Collection<T> findAll() {
        return entities.values();
    }
}
