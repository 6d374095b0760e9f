/*
 * Stores mappings between Illuminate lookup-table ids and adapter ids in a MongoDB collection, and
 * reads or deletes them by either id. The constructor gets the collection and ensures an ascending
 * index on each of the two queried fields; every query and delete below filters on one of those
 * fields.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.mongodb.BasicDBObject;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class DBLookupEntityMappingService {
    private static final String COLLECTION_NAME = "illuminate_lut_entity_mapping";
    private final MongoCollection<LookupEntityMapping> collection;

    @Inject
    public DBLookupEntityMappingService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, LookupEntityMapping.class);
        // MongoDB's createIndex does nothing when an identical index already exists, so running
        // this on every construction leaves existing indexes as they are.
        this.collection.createIndex(new BasicDBObject("lut_illuminate_id", 1));
        this.collection.createIndex(new BasicDBObject("adapter_id", 1));
    }

    public void insertMappings(List<LookupEntityMapping> mappings) {
        // The guard skips the call for an empty list, which the MongoDB driver's insertMany
        // rejects.
        if(!mappings.isEmpty()) {
            this.collection.insertMany(mappings);
        }
    }

    public Optional<LookupEntityMapping> getByAdapterId(String id) {
        // If several documents share the adapter id, only the first one the server returns is
        // used; no match gives an empty Optional.
        return Optional.ofNullable(this.collection.find(Filters.eq("adapter_id", id)).first());
    }
    public Collection<LookupEntityMapping> getMappingsForIlluminateIds(Set<String> ids) {
        // try-with-resources closes the stream after toList has read every match; an empty id set
        // matches nothing and yields an empty list.
        try (final Stream<LookupEntityMapping> stream = MongoUtils.stream(this.collection.find(Filters.in("lut_illuminate_id", ids)))) {
            return stream.toList();
        }
    }

    public Optional<LookupEntityMapping> getByIlluminateLUTId(String id) {
        return Optional.ofNullable(this.collection.find(Filters.eq("lut_illuminate_id", id)).first());
    }

    public void deleteMappingsByIlluminateIds(Set<String> ids) {
        // An empty set deletes nothing, since $in with no values matches no document.
        this.collection.deleteMany(Filters.in("lut_illuminate_id", ids));
    }

    public Collection<LookupEntityMapping> findAll() {
        try (final Stream<LookupEntityMapping> stream = MongoUtils.stream(this.collection.find())) {
            return stream.toList();
        }
    }
}
