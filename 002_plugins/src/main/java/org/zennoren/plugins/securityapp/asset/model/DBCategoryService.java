/*
 * Stores category values in their own collection and looks them up by exact value. Inserting
 * always adds a row, and the unique index rejects a value that is already present.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.Document;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * The asset categories in "security_asset_categories", each value once.
 */
public class DBCategoryService {
    public static final String COLLECTION_NAME = "security_asset_categories";

    private final MongoCollection<Category> collection;

    @Inject
    public DBCategoryService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, Category.class);
        // The unique index makes an insert of a value that is already present fail with a
        // duplicate-key error instead of adding a second row.
        collection.createIndex(new Document(Category.FIELD_CATEGORY, 1), new IndexOptions().unique(true));
    }

    public Optional<Category> getByValue(String category) {
        // An exact, case-sensitive comparison, unlike the case-insensitive lookup of asset names.
        return Optional.ofNullable(collection.find(Filters.eq(Category.FIELD_CATEGORY, category)).first());
    }

    public Category save(Category category) {
        // Inserts only and returns the category with its generated id; a value that already exists
        // fails on the unique index.
        return category.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(category))).build();
    }
}
