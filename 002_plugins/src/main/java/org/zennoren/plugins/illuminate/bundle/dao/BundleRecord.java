/*
 * Immutable stored form of a bundle, read and written by Jackson through its AutoValue builder.
 * Each document key is one FIELD_ constant shared by the getter and the builder setter, so the two
 * cannot drift apart. The builder starts disabled and with empty pack, spotlight pack and
 * executed-update lists, so a document without those keys still builds. bundle_id and version have
 * no default and must be present. id, title, description and file_id may be absent.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.bson.types.ObjectId;

/**
 * A stored Illuminate bundle: its identity, the stored bundle file, whether it is the enabled
 * bundle, its processing and spotlight packs, and the index update files already run for it.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = BundleRecord.Builder.class)
public abstract class BundleRecord {
    /**
     * "_id" is the MongoDB document key; here it holds a BSON ObjectId.
     */
    private static final String FIELD_ID = "_id";
    private static final String FIELD_BUNDLE_ID = "bundle_id";
    private static final String FIELD_VERSION = "version";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_FILE_ID = "file_id";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_PACKS = "packs";
    private static final String FIELD_SPOTLIGHT_PACKS = "spotlight_packs";
    private static final String FIELD_EXECUTED_INDEX_UPDATES = "executed_index_updates";

    /**
     * Nullable, so a record can be built and saved without an id already set.
     */
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract ObjectId id();

    @JsonProperty(FIELD_BUNDLE_ID)
    public abstract String bundleId();

    @JsonProperty(FIELD_VERSION)
    public abstract String version();

    @Nullable
    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @Nullable
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    /**
     * BundleContentResolver passes this value to the GridFS file service to load the bundle's zip.
     */
    @Nullable
    @JsonProperty(FIELD_FILE_ID)
    public abstract String fileId();

    /**
     * A primitive that defaults to false in the builder when the key is absent.
     */
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_PACKS)
    public abstract List<ProcessingPackRecord> packs();

    @JsonProperty(FIELD_SPOTLIGHT_PACKS)
    public abstract List<SpotlightPackRecord> spotlightPacks();

    /**
     * Holds plain strings; the check below compares them by exact string equality.
     */
    @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
    public abstract List<String> executedIndexUpdates();

    public boolean indexUpdateAlreadyExecuted(String indexUpdateFile) {
        // A linear List.contains with case-sensitive equality. For example, with ["a.json"],
        // "a.json" gives true and "A.json" gives false.
        return executedIndexUpdates().contains(indexUpdateFile);
    }

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_BundleRecord.Builder()
                    .enabled(false)
                    .packs(List.of())
                    .spotlightPacks(List.of())
                    .executedIndexUpdates(List.of());
        }

        @JsonProperty(FIELD_ID)
        public abstract Builder id(ObjectId id);

        @JsonProperty(FIELD_BUNDLE_ID)
        public abstract Builder bundleId(String bundleId);

        @JsonProperty(FIELD_VERSION)
        public abstract Builder version(String version);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_FILE_ID)
        public abstract Builder fileId(String fileId);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_PACKS)
        public abstract Builder packs(List<ProcessingPackRecord> packs);

        @JsonProperty(FIELD_SPOTLIGHT_PACKS)
        public abstract Builder spotlightPacks(List<SpotlightPackRecord> spotlightPacks);

        @JsonProperty(FIELD_EXECUTED_INDEX_UPDATES)
        public abstract Builder executedIndexUpdates(List<String> executedIndexUpdates);

        /**
         * Throws IllegalStateException when bundleId or version was never set; the AutoValue
         * constructor null-checks the other non-nullable values.
         */
        public abstract BundleRecord build();
    }
}
