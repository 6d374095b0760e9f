/*
 * Stores anomaly detector configurations in a MongoDB collection and updates their lifecycle
 * fields as detectors are created, change status, are disabled or are linked to event definitions.
 * Most field writes go through the private updateFields helper, which folds a field map into one
 * combined set-update. Its modified-count result decides whether callers re-read the stored
 * document or keep the object they passed in. Creation, deletion and mutability checks go through
 * the scoped entity utilities. Status updates match on name while most other writes match on id,
 * and the unique name index built in the constructor keeps a name match to at most one document.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.securityapp.anomaly.DetectorMappingService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.entities.EntityScopeService;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.database.utils.ScopedEntityMongoUtils;
import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;

public class DetectorConfigService {

    public static final String COLLECTION_NAME = "opensearch_anomaly_detectors";

    private final MongoCollection<DetectorConfig> collection;

    private final MongoUtils<DetectorConfig> mongoUtils;

    private final ScopedEntityMongoUtils<DetectorConfig> scopedEntityMongoUtils;

    @Inject
    public DetectorConfigService(MongoCollections mongoCollections,
                                 EntityScopeService entityScopeService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, DetectorConfig.class);
        this.mongoUtils = mongoCollections.utils(collection);
        this.scopedEntityMongoUtils = mongoCollections.scopedEntityUtils(collection, entityScopeService);
        // The unique index makes the server reject a second document with an existing name,
        // backing the lookup in saveDetector; building an identical existing index again is a
        // no-op in MongoDB.
        this.collection.createIndex(SortOrder.ASCENDING.toBsonSort("name"), new IndexOptions().unique(true));
    }

    /**
     * Fails with NullPointerException before touching the database when the id is missing, and
     * returns the scoped utility's result for the id.
     */
    public boolean delete(DetectorConfig config) {
        assertConfigIdNotNull(config);
        return scopedEntityMongoUtils.deleteById(config.id());
    }

    /**
     * The updateFields result is ignored here, so a missing document or an unchanged id produces
     * no error.
     */
    public void updateOpenSearchId(DetectorConfig config, String detectorId) {
        assertConfigIdNotNull(config);
        Map<String, Object> updates = new HashMap<>();
        updates.put("opensearch_detector_id", detectorId);
        updateFields(MongoUtils.idEq(Objects.requireNonNull(config.id())), updates);
    }

    /**
     * Matches on name, not id, yet re-reads by id. It returns the stored document only when the
     * main update changed something; if every value already matches, the modified count is 0 and
     * the caller's own object comes back unchanged.
     */
    public DetectorConfig updateCurrentStatus(DetectorConfig detectorConfig, String currentStatus, String errorMsg) {
        Bson query = Filters.eq("name", detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("current_status", currentStatus);
        updates.put("queue_place", detectorConfig.queuePlace());
        updates.put("enabled", detectorConfig.enabled());
        updates.put("error_message", errorMsg);

        // Disabling clears the OpenSearch link: the two fields are removed in a separate write
        // before the main update, and was_created is reset so a later enable goes through creation
        // again.
        if (!detectorConfig.enabled()) {
            updates.put("was_created", false);
            Bson unsets = Updates.combine(
                    Updates.unset("opensearch_detector_id"),
                    Updates.unset("last_anomaly_results_retrieved")
            );
            collection.updateOne(query, unsets);
        }
        if (updateFields(query, updates)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }

    /**
     * Marks the detector as created and saves its OpenSearch detector id to MongoDB.
     */
    public DetectorConfig updateCreatedStatus(DetectorConfig detectorConfig, String openSearchDetectorId) {

        // Like updateCurrentStatus, this returns the re-read document only when at least one field
        // actually changed; otherwise the passed-in config is returned.
        Bson query = Filters.eq("name", detectorConfig.name());
        Map<String, Object> updates = new HashMap<>();
        updates.put("was_created", true);
        updates.put("current_status", "CREATED");
        updates.put("opensearch_detector_id", openSearchDetectorId);
        updates.put("enabled", detectorConfig.enabled());
        if (updateFields(query, updates)) {
            return getConfigurationById(detectorConfig.id())
                    .orElseThrow(() -> new IllegalStateException("Error getting Updated value from the database"));
        }
        return detectorConfig;
    }

    public long getInitializingDetectorCount() {
        // Counts detectors whose stored status is INIT.
        Bson query = Filters.eq("current_status", "INIT");
        return collection.countDocuments(query);
    }

    /**
     * Starts from an empty document and wraps each entry in another combine, so a two-entry map
     * becomes combine(combine({}, set a), set b). Returns true only if some document was modified;
     * matched documents whose values already equal the new ones count as unmodified.
     */
    private boolean updateFields(Bson query, Map<String, Object> fieldValues) {
        Bson updates = new Document();
        for (Map.Entry<String, Object> entry : fieldValues.entrySet()) {
            updates = Updates.combine(updates, Updates.set(entry.getKey(), entry.getValue()));
        }
        return collection.updateMany(query, updates).getModifiedCount() != 0;
    }

    public Optional<DetectorConfig> getConfigurationById(final String id) {
        return mongoUtils.getById(id);
    }

    /**
     * Empty both when no document has the id and when the scoped utilities report the stored
     * config as not mutable.
     */
    public Optional<DetectorConfig> getMutableConfigurationById(final String id) {
        return mongoUtils.getById(id)
                .filter(scopedEntityMongoUtils::isMutable);
    }

    public Optional<DetectorConfig> getConfigurationByName(final String name) {
        Bson query = Filters.eq("name", name);
        // Takes the first match; the unique name index means there is at most one.
        return Optional.ofNullable(collection.find(query).first());
    }

    public List<DetectorConfig> enabledDetectors() {
        Bson query = Filters.eq("enabled", true);
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> enabledAndRunningDetectors() {
        Bson query = Filters.and(
                Filters.eq("enabled", true),
                Filters.eq("current_status", "RUNNING")
        );
        return MongoUtils.stream(collection.find(query)).toList();
    }

    public List<DetectorConfig> getConfigurations() {
        return MongoUtils.stream(collection.find()).toList();
    }

    public DetectorConfig saveDetectorConfiguration(DetectorDefinition definition) {
        DetectorConfig config = DetectorMappingService.mapDetectorToConfig(definition);
        return saveDetector(config);
    }

    /**
     * Throws IllegalStateException if the name is already stored. The returned config is a rebuilt
     * copy carrying the generated id; the argument keeps its original id.
     */
    public DetectorConfig saveDetector(DetectorConfig config) {
        getConfigurationByName(config.name())
                .ifPresent(m -> {
                    throw new IllegalStateException("Detector Configuration Already Exists. " + config.name());
                });
        final String id = scopedEntityMongoUtils.create(config);
        return config.toBuilder().id(id).build();
    }

    public void updateDetectorLastRetrieved(String detectorId, DateTime lastDateTime) {
        // The Joda time is stored as a java.util.Date, so it is saved with millisecond precision.
        updateFields(MongoUtils.idEq(detectorId), Map.of("last_anomaly_results_retrieved", lastDateTime.toDate()));
    }
    /**
     * Two writes: updateFields first sets the flag to false, then updateOne sets it again and
     * stores null as the id. Setting null keeps the field with a null value, unlike the unsets
     * used when disabling a detector.
     */
    public void clearEventDefinition(String detectorId) {
        Bson updates = Updates.combine(
                Updates.set("event_definition_enabled", false),
                Updates.set("event_definition_id", null)
        );
        updateFields(MongoUtils.idEq(detectorId), Map.of("event_definition_enabled", false));
        collection.updateOne(MongoUtils.idEq(detectorId), updates);

    }
    public void setAndEnableEventDefinitionId(String detectorId, String eventDefinitionId, boolean enabled) {

        // Handle null for eventDefinitionId
        ObjectId eventDefinitionObjId = eventDefinitionId != null ? new ObjectId(eventDefinitionId) : null;

        Bson updates = Updates.combine(
                Updates.set("event_definition_id", eventDefinitionObjId),
                Updates.set("event_definition_enabled", enabled)
        );

        collection.updateOne(MongoUtils.idEq(detectorId), updates);
    }

    public void setEventDefinitionEnabled(String detectorId, boolean eventDefinitionEnabled) {
        collection.updateOne(MongoUtils.idEq(detectorId),
                Updates.set("event_definition_enabled", eventDefinitionEnabled));
    }

    /**
     * Rejects immutable configs first. It rewrites only the definition fields, leaving status,
     * enabled, OpenSearch and event definition fields as stored. It throws when nothing changed,
     * so resubmitting a definition identical to the stored one fails with "Unable to update".
     */
    public DetectorConfig updateDetectorDefinition(DetectorConfig config) {
        assertConfigIdNotNull(config);
        scopedEntityMongoUtils.ensureMutability(config);

        // Feature fields are converted to BSON first, because updateFields stores map values as
        // they are.
        List<Bson> featureFields = DetectorMappingService.toBson(config.featureFields());

        Map<String, Object> updates = new HashMap<>();
        updates.put("name", config.name());
        updates.put("title", config.title());
        updates.put("description", config.description());
        updates.put("remediation_steps", config.remediationSteps());
        updates.put("time_field", config.timeField());
        updates.put("indices", config.indices());
        updates.put("feature_fields", featureFields);
        updates.put("category_field", config.categoryField());
        updates.put("detector_interval_minutes", config.detectorIntervalMinutes());
        updates.put("window_delay_minutes", config.windowDelayMinutes());
        updates.put("shingle_size", config.shingleSize());

        if (updateFields(MongoUtils.idEq(config.id()), updates)) {
            return getConfigurationById(config.id()).orElseThrow(() -> new IllegalStateException("Detector not found for ID: " + config.name()));
        } else {
            throw new IllegalStateException("Unable to update Detector Configuration." + config.name());
        }
    }

    public void ensureMutability(DetectorConfig config) {
        scopedEntityMongoUtils.ensureMutability(config);
    }

    /**
     * Takes a raw id and skips the null check that delete applies.
     */
    public void forceDelete(String id) {
        scopedEntityMongoUtils.forceDelete(id);
    }

    /**
     * Shared guard for operations that address a config by its id.
     */
    private static void assertConfigIdNotNull(DetectorConfig config) {
        Objects.requireNonNull(config.id(), "Detector Configuration ID must not be null");
    }
}
