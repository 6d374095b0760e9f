/*
 * Stores, as one MongoDB document, the ids that tie a bundle's lookup table to the lookup table,
 * cache and data adapter objects created for it. It is an immutable AutoValue type that Jackson
 * reads through its builder, ignoring unknown fields, and that mongojack maps to a collection
 * through MongoEntity.
 */
package org.zennoren.plugins.illuminate.lookup;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.graylog2.database.MongoEntity;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Links a lookup table of a bundle (by its bundle id, and its data adapter's bundle id) to the ids
 * of the lookup table, cache and data adapter created for it.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = LookupEntityMapping.Builder.class)
public abstract class LookupEntityMapping implements MongoEntity {
    /**
     * Document keys shared by the getters and the builder setters; changing one changes how
     * documents already stored are read.
     */
    private static final String FIELD_ID = "id";
    private static final String FIELD_LUT_ILLUMINATE_ID = "lut_illuminate_id";
    private static final String FIELD_LUT_OBJECT_ID = "lut_object_id";
    private static final String FIELD_CACHE_OBJECT_ID = "cache_object_id";
    private static final String FIELD_ADAPTER_ID = "adapter_id";
    private static final String FIELD_ADAPTER_OBJECT_ID = "adapter_object_id";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    @Override
    public abstract String id();

    /**
     * The id the lookup table has in the bundle, as adapter_id is for its data adapter; the three
     * object_id fields hold the ids of the objects created for them.
     */
    @JsonProperty(FIELD_LUT_ILLUMINATE_ID)
    public abstract String lookupTableIlluminateId();

    @JsonProperty(FIELD_LUT_OBJECT_ID)
    public abstract String lookupTableObjectId();

    @JsonProperty(FIELD_CACHE_OBJECT_ID)
    public abstract String cacheObjectId();

    @JsonProperty(FIELD_ADAPTER_ID)
    public abstract String dataAdapterId();

    @JsonProperty(FIELD_ADAPTER_OBJECT_ID)
    public abstract String dataAdapterObjectId();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        /**
         * Sets no defaults, so every field except id must be given; otherwise build() throws
         * IllegalStateException, and a document lacking one fails to parse.
         */
        @JsonCreator
        public static Builder create() {
            return new AutoValue_LookupEntityMapping.Builder();
        }

        /**
         * Carries the same mapping annotations as the getter, so _id is read into the builder the
         * same way it is written.
         */
        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_LUT_ILLUMINATE_ID)
        public abstract Builder lookupTableIlluminateId(String id);

        @JsonProperty(FIELD_LUT_OBJECT_ID)
        public abstract Builder lookupTableObjectId(String id);

        @JsonProperty(FIELD_CACHE_OBJECT_ID)
        public abstract Builder cacheObjectId(String id);

        @JsonProperty(FIELD_ADAPTER_ID)
        public abstract Builder dataAdapterId(String id);

        @JsonProperty(FIELD_ADAPTER_OBJECT_ID)
        public abstract Builder dataAdapterObjectId(String id);

        public abstract LookupEntityMapping build();
    }
}
