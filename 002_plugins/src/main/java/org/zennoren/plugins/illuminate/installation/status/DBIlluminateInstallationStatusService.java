/*
 * Stores the Illuminate installation status as one MongoDB document with the fixed id "status". It
 * converts through Jackson maps in both directions.
 */
package org.zennoren.plugins.illuminate.installation.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.graylog2.database.MongoConnection;

/**
 * Keeps the one Illuminate installation status document.
 */
public class DBIlluminateInstallationStatusService {
    public static final String COLLECTION_NAME = "illuminate_installation_status";
    private static final String STATUS_ID = "status";

    private final DBCollection collection;
    private final ObjectMapper objectMapper;

    @Inject
    public DBIlluminateInstallationStatusService(MongoConnection mongoConnection, ObjectMapper objectMapper) {
        this.collection = mongoConnection.getDatabase().getCollection(COLLECTION_NAME);
        this.objectMapper = objectMapper;
    }

    /**
     * Replaces the stored status.
     */
    @SuppressWarnings("unchecked")
    public void saveStatus(IlluminateInstallationStatus status) {
        final BasicDBObject document = new BasicDBObject(objectMapper.convertValue(status, Map.class));
        // The fixed _id makes each save replace the existing document instead of adding a second
        // one.
        document.put("_id", STATUS_ID);
        // save inserts the document when none has this _id and replaces the whole document
        // otherwise, so fields left out of the new status do not survive.
        collection.save(document);
    }

    public Optional<IlluminateInstallationStatus> getStatus() {
        final DBObject document = collection.findOne(new BasicDBObject("_id", STATUS_ID));
        // No document means no status has been saved yet.
        if (document == null) {
            return Optional.empty();
        }
        // _id is removed so that only the stored status fields reach Jackson's conversion.
        document.removeField("_id");
        return Optional.of(objectMapper.convertValue(document.toMap(), IlluminateInstallationStatus.class));
    }
}
