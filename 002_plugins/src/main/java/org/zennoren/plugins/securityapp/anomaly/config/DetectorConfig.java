/*
 * AutoValue value class that MongoJack stores and Jackson reads through the builder; unknown
 * stored keys are skipped rather than failing the read. The scope comes from ScopedEntity and is
 * preset to the default scope. DetectorMappingService copies the definition fields from a
 * DetectorDefinition and leaves the cluster-state fields at the builder's presets, and toBuilder
 * is the way to change one field on a stored config. Among the non-null properties declared here,
 * only the name and the three int settings have no preset, so they must always be supplied.
 */
package org.zennoren.plugins.securityapp.anomaly.config;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.graylog2.database.entities.DefaultEntityScope;
import org.graylog2.database.entities.ScopedEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored anomaly detector: its definition (what it watches and how often) and its state in the
 * search cluster (created, status, queue place, the cluster's detector id, its event definition).
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = DetectorConfig.Builder.class)
public abstract class DetectorConfig extends ScopedEntity {
    /**
     * These public keys let Mongo filters and updates name the same fields that the JSON
     * properties write; a mismatch would match nothing.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_TITLE = "title";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_REMEDIATION_STEPS = "remediation_steps";
    public static final String FIELD_TIME_FIELD = "time_field";
    public static final String FIELD_INDICES = "indices";
    /**
     * Each feature is stored as a sub-document with the record's name, field, aggregation and
     * enabled keys, the same keys that DetectorMappingService.toBson writes.
     */
    public static final String FIELD_FEATURE_FIELDS = "feature_fields";
    public static final String FIELD_CATEGORY_FIELD = "category_field";
    public static final String FIELD_DETECTOR_INTERVAL_MINUTES = "detector_interval_minutes";
    public static final String FIELD_WINDOW_DELAY_MINUTES = "window_delay_minutes";
    public static final String FIELD_SHINGLE_SIZE = "shingle_size";
    public static final String FIELD_ENABLED = "enabled";
    public static final String FIELD_CURRENT_STATUS = "current_status";
    public static final String FIELD_QUEUE_PLACE = "queue_place";
    public static final String FIELD_ERROR_MESSAGE = "error_message";
    public static final String FIELD_WAS_CREATED = "was_created";
    public static final String FIELD_OPENSEARCH_DETECTOR_ID = "opensearch_detector_id";
    public static final String FIELD_EVENT_DEFINITION_ID = "event_definition_id";
    public static final String FIELD_EVENT_DEFINITION_ENABLED = "event_definition_enabled";

    /**
     * The only required string; build() throws without it.
     */
    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @Nullable
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @Nullable
    @JsonProperty(FIELD_REMEDIATION_STEPS)
    public abstract String remediationSteps();

    @Nullable
    @JsonProperty(FIELD_TIME_FIELD)
    public abstract String timeField();

    @Nullable
    @JsonProperty(FIELD_INDICES)
    public abstract List<String> indices();

    /**
     * Null stays null here; DetectorMappingService.toBson turns a null list into an empty one.
     */
    @Nullable
    @JsonProperty(FIELD_FEATURE_FIELDS)
    public abstract List<FeatureField> featureFields();

    @Nullable
    @JsonProperty(FIELD_CATEGORY_FIELD)
    public abstract String categoryField();

    /**
     * This is primitive and not preset in the builder, so a stored document missing this key fails
     * to build instead of reading 0; the same holds for the window delay and the shingle size.
     */
    @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
    public abstract int detectorIntervalMinutes();

    @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
    public abstract int windowDelayMinutes();

    @JsonProperty(FIELD_SHINGLE_SIZE)
    public abstract int shingleSize();

    /**
     * Preset to false, so a document without this key reads as disabled.
     */
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @Nullable
    @JsonProperty(FIELD_CURRENT_STATUS)
    public abstract String currentStatus();

    /**
     * Boxed, so an absent place reads as null rather than as place 0.
     */
    @Nullable
    @JsonProperty(FIELD_QUEUE_PLACE)
    public abstract Integer queuePlace();

    @Nullable
    @JsonProperty(FIELD_ERROR_MESSAGE)
    public abstract String errorMessage();

    /**
     * Preset to false, so a document without this key reads as not created.
     */
    @JsonProperty(FIELD_WAS_CREATED)
    public abstract boolean wasCreated();

    @Nullable
    @JsonProperty(FIELD_OPENSEARCH_DETECTOR_ID)
    public abstract String opensearchDetectorId();

    /**
     * Stored as an ObjectId and read back as its hex string; the builder setter carries the same
     * annotation, so writing and reading agree.
     */
    @Nullable
    @ObjectId
    @JsonProperty(FIELD_EVENT_DEFINITION_ID)
    public abstract String eventDefinitionId();

    /**
     * Preset to false and independent of the detector's own enabled flag.
     */
    @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
    public abstract boolean eventDefinitionEnabled();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Copies every property, including id and scope, so a changed copy still names the same
     * document.
     */
    public abstract Builder toBuilder();

    /**
     * One feature of a detector: the field aggregated with the named aggregation.
     */
    public record FeatureField(@JsonProperty("name") String name,
                               @JsonProperty("field") String field,
                               @JsonProperty("aggregation") String aggregation,
                               @JsonProperty("enabled") boolean enabled) {
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Presets cover only the scope and the three booleans; values read from JSON or set
            // later replace them. For example, mapDetectorToConfig sets none of them, so its
            // result has scope DefaultEntityScope.NAME, enabled false, wasCreated false and
            // eventDefinitionEnabled false.
            return new AutoValue_DetectorConfig.Builder()
                    .scope(DefaultEntityScope.NAME)
                    .enabled(false)
                    .wasCreated(false)
                    .eventDefinitionEnabled(false);
        }

        /**
         * The id key is mapped to the document's _id and stored as an ObjectId.
         */
        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        /**
         * FIELD_SCOPE is inherited from ScopedEntity, which declares the scope property that this
         * setter fills.
         */
        @JsonProperty(FIELD_SCOPE)
        public abstract Builder scope(String scope);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_REMEDIATION_STEPS)
        public abstract Builder remediationSteps(String remediationSteps);

        @JsonProperty(FIELD_TIME_FIELD)
        public abstract Builder timeField(String timeField);

        @JsonProperty(FIELD_INDICES)
        public abstract Builder indices(List<String> indices);

        @JsonProperty(FIELD_FEATURE_FIELDS)
        public abstract Builder featureFields(List<FeatureField> featureFields);

        @JsonProperty(FIELD_CATEGORY_FIELD)
        public abstract Builder categoryField(String categoryField);

        @JsonProperty(FIELD_DETECTOR_INTERVAL_MINUTES)
        public abstract Builder detectorIntervalMinutes(int detectorIntervalMinutes);

        @JsonProperty(FIELD_WINDOW_DELAY_MINUTES)
        public abstract Builder windowDelayMinutes(int windowDelayMinutes);

        @JsonProperty(FIELD_SHINGLE_SIZE)
        public abstract Builder shingleSize(int shingleSize);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_CURRENT_STATUS)
        public abstract Builder currentStatus(String currentStatus);

        @JsonProperty(FIELD_QUEUE_PLACE)
        public abstract Builder queuePlace(Integer queuePlace);

        @JsonProperty(FIELD_ERROR_MESSAGE)
        public abstract Builder errorMessage(String errorMessage);

        @JsonProperty(FIELD_WAS_CREATED)
        public abstract Builder wasCreated(boolean wasCreated);

        @JsonProperty(FIELD_OPENSEARCH_DETECTOR_ID)
        public abstract Builder opensearchDetectorId(String opensearchDetectorId);

        @ObjectId
        @JsonProperty(FIELD_EVENT_DEFINITION_ID)
        public abstract Builder eventDefinitionId(String eventDefinitionId);

        @JsonProperty(FIELD_EVENT_DEFINITION_ENABLED)
        public abstract Builder eventDefinitionEnabled(boolean eventDefinitionEnabled);

        /**
         * Throws IllegalStateException when the name or any of the three int settings is unset.
         */
        public abstract DetectorConfig build();
    }
}
