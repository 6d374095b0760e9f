/*
 * Stored form of one processing pack inside a bundle record, read by Jackson through its AutoValue
 * builder. The builder defaults description to "", both flags to false, and required indices, tags
 * and required packs to empty collections. Only pack_id and title must be present.
 * versionRequirements is the one property allowed to stay null, and its setter accepts null
 * explicitly.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A processing pack of a stored bundle and whether it is enabled.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = ProcessingPackRecord.Builder.class)
public abstract class ProcessingPackRecord {
    private static final String FIELD_PACK_ID = "pack_id";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_IS_CORE = "is_core";
    private static final String FIELD_ENABLED = "enabled";
    private static final String FIELD_REQUIRED_INDICES = "required_indices";
    private static final String FIELD_VERSION_REQUIREMENTS = "version_requirements";
    private static final String FIELD_TAGS = "tags";
    private static final String FIELD_REQUIRED_PACKS = "required_packs";

    @JsonProperty(FIELD_PACK_ID)
    public abstract String packId();

    @JsonProperty(FIELD_TITLE)
    public abstract String title();

    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    @JsonProperty(FIELD_IS_CORE)
    public abstract boolean isCore();

    /**
     * Defaults to false, so a pack counts as disabled unless the stored document says otherwise.
     */
    @JsonProperty(FIELD_ENABLED)
    public abstract boolean enabled();

    /**
     * A set, so duplicate index ids collapse. It is never null once built, unlike the nullable
     * required indices in the bundle metadata.
     */
    @JsonProperty(FIELD_REQUIRED_INDICES)
    public abstract Set<String> requiredIndices();

    /**
     * The only nullable property here; absence stays null instead of becoming an empty list.
     */
    @Nullable
    @JsonProperty(FIELD_VERSION_REQUIREMENTS)
    public abstract List<String> versionRequirements();

    @JsonProperty(FIELD_TAGS)
    public abstract List<String> tags();

    /**
     * Stored under the key "required_packs"; the builder defaults it to an empty list.
     */
    @JsonProperty(FIELD_REQUIRED_PACKS)
    public abstract List<String> requiredPacks();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Every property except packId, title and versionRequirements gets a value here, so a
            // document holding only pack_id and title still builds.
            return new AutoValue_ProcessingPackRecord.Builder()
                    .description("")
                    .isCore(false)
                    .enabled(false)
                    .requiredIndices(Set.of())
                    .tags(List.of())
                    .requiredPacks(List.of());
        }

        @JsonProperty(FIELD_PACK_ID)
        public abstract Builder packId(String packId);

        @JsonProperty(FIELD_TITLE)
        public abstract Builder title(String title);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(String description);

        @JsonProperty(FIELD_IS_CORE)
        public abstract Builder isCore(boolean isCore);

        @JsonProperty(FIELD_ENABLED)
        public abstract Builder enabled(boolean enabled);

        @JsonProperty(FIELD_REQUIRED_INDICES)
        public abstract Builder requiredIndices(Set<String> requiredIndices);

        @JsonProperty(FIELD_VERSION_REQUIREMENTS)
        public abstract Builder versionRequirements(@Nullable List<String> versionRequirements);

        @JsonProperty(FIELD_TAGS)
        public abstract Builder tags(List<String> tags);

        @JsonProperty(FIELD_REQUIRED_PACKS)
        public abstract Builder requiredPacks(List<String> requiredPacks);

        /**
         * Throws IllegalStateException when packId or title was never set.
         */
        public abstract ProcessingPackRecord build();
    }
}
