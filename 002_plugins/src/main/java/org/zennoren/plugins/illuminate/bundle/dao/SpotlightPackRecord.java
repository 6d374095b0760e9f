/*
 * Describes one spotlight pack as an immutable AutoValue value that Jackson reads and writes with
 * the same snake_case keys. Reading goes through the builder: Jackson calls Builder.create, which
 * presets the defaults, then calls one setter for each key in the JSON, then build. The getters
 * carry the same keys for writing.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A spotlight pack of a stored bundle: the content pack file it ships, whether it is enabled, and
 * the id of the content pack installed for it (none while it is not installed).
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = SpotlightPackRecord.Builder.class)
public abstract class SpotlightPackRecord {
    /**
     * Each key constant is shared by a getter and its builder setter, so renaming a key changes
     * both the JSON that is written and the JSON that is read.
     */
    private static final String FIELD_PACK_ID = "pack_id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_PACK_PATH = "pack_path";
    private static final String FIELD_REQUIRED_PROCESSING_PACKS = "required_processing_packs";
    private static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    private static final String FIELD_TAGS = "tags";
    private static final String FIELD_IS_CORE = "is_core";
    private static final String FIELD_CONTENT_PACK_ID = "content_pack_id";

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    @JsonProperty(FIELD_PACK_PATH)
    public abstract String packPath();

    @JsonProperty(FIELD_REQUIRED_PROCESSING_PACKS)
    public abstract List<String> requiredProcessingPacks();

    /**
     * Only version requirements and the content pack id may be absent. AutoValue's build throws
     * for any property that is left unset and has no default, so a record without pack_id, title
     * or pack_path fails to read.
     */
    @Nullable
    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();

    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();

    @Nullable
    @JsonProperty(FIELD_CONTENT_PACK_ID)
    public abstract String contentPackId();

    /**
     * builder() and Jackson start from the same defaults, so a record built in code and one read
     * from JSON agree on the fields that were left out.
     */
    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_SpotlightPackRecord.Builder()
                    .description("")
                    .enabled(false)
                    .isCore(false)
                    .requiredProcessingPacks(List.of())
                    .tags(List.of());
        }

        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_PACK_PATH)
        public abstract Builder packPath(String packPath);

        @JsonProperty(FIELD_REQUIRED_PROCESSING_PACKS)
        public abstract Builder requiredProcessingPacks(List<String> requiredProcessingPacks);

        @JsonProperty(FIELD_VERSION_REQUIREMENTS)
        public abstract Builder versionRequirements(@Nullable List<String> versionRequirements);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);

        /**
         * A null here marks the pack as not installed. It is a valid value, not a missing one.
         */
        @JsonProperty(FIELD_CONTENT_PACK_ID)
        public abstract Builder contentPackId(@Nullable String contentPackId);

        /**
         * Throws if pack_id, title or pack_path was never set.
         */
        public abstract SpotlightPackRecord build();
    }
}
