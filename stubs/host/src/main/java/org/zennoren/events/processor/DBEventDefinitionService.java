// Stand-in for the host's store of event definitions, on MongoDB.
package org.zennoren.events.processor;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBEventDefinitionService {
    public static final String COLLECTION_NAME = "event_definitions";

    private final MongoCollection<EventDefinitionDto> collection;
    private final MongoUtils<EventDefinitionDto> utils;

    @Inject
    public DBEventDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, EventDefinitionDto.class);
        this.utils = mongoCollections.utils(collection);
    }

    /** The definition with this id; empty for none, also for a null id. */
    public Optional<EventDefinitionDto> get(String id) {
        return utils.getById(id);
    }

    public EventDefinitionDto save(EventDefinitionDto definition) {
        final EventDefinitionDto toSave = definition.id() != null ? definition
                : definition.toBuilder().id(new ObjectId().toHexString()).build();
        collection.replaceOne(MongoUtils.idEq(toSave.id()), toSave, new ReplaceOptions().upsert(true));
        return toSave;
    }

    public boolean delete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }
}
