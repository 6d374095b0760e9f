/*
 * Serves as an immutable, output-only row of the pack listing. Jackson writes it through its
 * getters under snake_case names, and since it has no deserializer, it is built only in code
 * through builder().
 */
package org.zennoren.plugins.illuminate.rest;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A processing or spotlight pack of a bundle as the REST API lists it.
 */
@AutoValue
public abstract class PackRecord {
    @JsonProperty("type")
    public abstract String type();

    @JsonProperty("pack_id")
    public abstract String packId();

    @JsonProperty("title")
    public abstract String title();

    @JsonProperty("description")
    public abstract String description();

    @JsonProperty("enabled")
    public abstract boolean enabled();

    @JsonProperty("is_core")
    public abstract boolean isCore();

    /**
     * A required list: pass an empty list when there are no requirements, because build() rejects
     * an unset value and the setter rejects null.
     */
    @JsonProperty("requirements")
    public abstract List<String> requirements();

    /**
     * The one optional list; VersionCompatibilityChecker.isCompatibleVersionStrings treats null as
     * no requirements.
     */
    @Nullable
    @JsonProperty("version_requirements")
    public abstract List<String> versionRequirements();

    @JsonProperty("tags")
    public abstract List<String> tags();

    @JsonProperty("is_compatible")
    public abstract boolean isCompatible();

    /**
     * The builder sets no defaults, so every property except versionRequirements, including the
     * three booleans, must be set before build().
     */
    public static Builder builder() {
        return new AutoValue_PackRecord.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder type(String type);

        public abstract Builder packId(String packId);

        public abstract Builder title(String title);

        public abstract Builder description(String description);

        public abstract Builder enabled(boolean enabled);

        public abstract Builder isCore(boolean isCore);

        public abstract Builder requirements(List<String> requirements);

        public abstract Builder versionRequirements(@Nullable List<String> versionRequirements);

        public abstract Builder tags(List<String> tags);

        public abstract Builder isCompatible(boolean isCompatible);

        public abstract PackRecord build();
    }
}
