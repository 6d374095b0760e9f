// Stand-in for the host's job definition store, on MongoDB.
package org.zennoren.scheduler;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

@Singleton
public class DBJobDefinitionService {
    public static final String COLLECTION_NAME = "scheduler_job_definitions";

    protected final MongoCollection<JobDefinitionDto> collection;

    @Inject
    public DBJobDefinitionService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, JobDefinitionDto.class);
    }

    public Optional<JobDefinitionDto> get(String id) {
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public JobDefinitionDto save(JobDefinitionDto definition) {
        if (definition.id() != null && get(definition.id()).isPresent()) {
            collection.replaceOne(MongoUtils.idEq(definition.id()), definition);
            return definition;
        }
        final JobDefinitionDto toInsert = definition.id() != null ? definition : definition.toBuilder().id(new ObjectId().toHexString()).build();
        collection.insertOne(toInsert);
        return toInsert;
    }

    public List<JobDefinitionDto> getByQuery(Bson query) {
        try (Stream<JobDefinitionDto> stream = MongoUtils.stream(collection.find(query))) {
            return stream.toList();
        }
    }

    /** The definitions whose config has this value in the field; the caller closes the stream. */
    public Stream<JobDefinitionDto> streamByConfigField(String field, Object value) {
        return MongoUtils.stream(collection.find(Filters.eq("config." + field, value)));
    }

    public boolean delete(String id) {
        return collection.deleteOne(MongoUtils.idEq(id)).getDeletedCount() > 0;
    }
}
