// Stand-in for the host's store of index set configs, on MongoDB.
package org.graylog2.indexer.indexset;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;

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
public class IndexSetService {
    public static final String COLLECTION_NAME = "index_sets";

    private final MongoCollection<IndexSetConfig> collection;

    @Inject
    public IndexSetService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, IndexSetConfig.class);
        collection.createIndex(Indexes.ascending("index_prefix"), new IndexOptions().unique(true));
    }

    public Optional<IndexSetConfig> get(String id) {
        return ObjectId.isValid(id) ? Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first()) : Optional.empty();
    }

    public List<IndexSetConfig> findAll() {
        try (Stream<IndexSetConfig> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    public Optional<IndexSetConfig> findOne(Bson query) {
        return Optional.ofNullable(collection.find(query).first());
    }

    /**
     * Stores the config without posting the cluster event that Graylog's service sends when an
     * index set is saved.
     */
    public IndexSetConfig save(IndexSetConfig config) {
        if (config.id() != null) {
            collection.replaceOne(MongoUtils.idEq(config.id()), config);
            return config;
        }
        final IndexSetConfig toInsert = config.toBuilder().id(new ObjectId().toHexString()).build();
        collection.insertOne(toInsert);
        return toInsert;
    }
}
