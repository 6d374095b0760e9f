package org.zennoren.plugins.illuminate.lookup.adapters;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.graylog2.database.MongoConnection;

/**
 * Customized values of Illuminate data adapters, kept per key. They are keyed by the adapter's
 * bundle id, so they outlive the adapter objects that are recreated on bundle updates; each also
 * records the id of the adapter object it currently applies to.
 */
@Singleton
public class IlluminateOverrideProvider {
    public static final String COLLECTION_NAME = "illuminate_lut_overrides";
    private static final String FIELD_ADAPTER_ID = "adapter_id";
    private static final String FIELD_ADAPTER_OBJECT_ID = "adapter_object_id";
    private static final String FIELD_KEY = "key";
    private static final String FIELD_VALUE = "value";

    private final DBCollection collection;

    @Inject
    public IlluminateOverrideProvider(MongoConnection mongoConnection) {
        this.collection = mongoConnection.getDatabase().getCollection(COLLECTION_NAME);
        this.collection.createIndex(new BasicDBObject(FIELD_ADAPTER_ID, 1));
    }

    /**
     * The overrides of one adapter, key to value.
     */
    public Map<String, String> getByAdapterId(String adapterId) {
        final Map<String, String> overrides = new HashMap<>();
        for (DBObject override : collection.find(new BasicDBObject(FIELD_ADAPTER_ID, adapterId))) {
            overrides.put((String) override.get(FIELD_KEY), (String) override.get(FIELD_VALUE));
        }
        return overrides;
    }

    public void deleteAllByAdapterId(String adapterId) {
        collection.remove(new BasicDBObject(FIELD_ADAPTER_ID, adapterId));
    }

    /**
     * Stores the overrides for an adapter, pointing them at the given adapter object. With
     * replaceExisting the adapter's present overrides are removed first.
     */
    public void insertOverridesForAdapterId(String adapterId, String adapterObjectId, boolean replaceExisting, Map<String, String> overrides) {
        if (replaceExisting) {
            deleteAllByAdapterId(adapterId);
        }
        overrides.forEach((key, value) -> collection.insert(new BasicDBObject(FIELD_ADAPTER_ID, adapterId)
                .append(FIELD_ADAPTER_OBJECT_ID, adapterObjectId)
                .append(FIELD_KEY, key)
                .append(FIELD_VALUE, value)));
    }
}
