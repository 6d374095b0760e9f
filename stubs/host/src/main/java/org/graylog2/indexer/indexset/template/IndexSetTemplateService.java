// Stand-in for the host's store of index set templates, on MongoDB.
package org.graylog2.indexer.indexset.template;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;

import java.util.stream.Stream;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

public class IndexSetTemplateService {
    public static final String COLLECTION_NAME = "index_set_templates";

    private final MongoCollection<IndexSetTemplate> collection;

    @Inject
    public IndexSetTemplateService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, IndexSetTemplate.class);
    }

    public Stream<IndexSetTemplate> streamAll() {
        return MongoUtils.stream(collection.find());
    }
}
