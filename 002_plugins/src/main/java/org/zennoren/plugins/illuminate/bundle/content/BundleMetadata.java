/*
 * Immutable, Jackson-mapped form of metadata.json, built through the @JsonCreator factories, and
 * each level ignores unknown keys. The factories turn missing lists (packs, indices, tags,
 * requirements, lookup tables) into empty lists and missing pack descriptions into "". Spotlight
 * packs, required indices, version requirements and the optional strings stay null. Properties
 * without @Nullable are null-checked by the AutoValue constructors, so a missing required key
 * fails while the file is parsed. BundleContentValidator depends on this split: it iterates packs
 * and indices directly but null-checks requiredIndices and spotlightPacks.
 */
package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The metadata file of a bundle: the bundle's identity, its processing packs (with the lookup
 * tables and indices they need), its spotlight packs (each a content pack file in the bundle), and
 * the indices the packs can require.
 */
@AutoValue
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BundleMetadata {
    @JsonProperty("bundle")
    public abstract Bundle bundle();

    /**
     * Never null after create(); a missing key becomes an empty list.
     */
    @JsonProperty("packs")
    public abstract List<Pack> packs();

    /**
     * Unlike packs and indices, this stays null when the key is absent, so callers must check it.
     */
    @Nullable
    @JsonProperty("spotlight_packs")
    public abstract List<SpotlightPack> spotlightPacks();

    @JsonProperty("indices")
    public abstract List<Index> indices();

    /**
     * The indices with the given ids, in the order of the metadata file.
     */
    public List<Index> findIndices(Set<String> indexIds) {
        // Keeps the metadata order and drops requested ids that have no entry. For example, with
        // indices [a, b, c] and ids {c, a, x}, the result is [a, c].
        return indices().stream().filter(index -> indexIds.contains(index.id())).toList();
    }

    @JsonCreator
    public static BundleMetadata create(@JsonProperty("bundle") Bundle bundle,
                                        @JsonProperty("packs") @Nullable List<Pack> packs,
                                        @JsonProperty("spotlight_packs") @Nullable List<SpotlightPack> spotlightPacks,
                                        @JsonProperty("indices") @Nullable List<Index> indices) {
        // spotlightPacks is passed through unchanged, so a missing key stays null while the other
        // two lists are defaulted.
        return new AutoValue_BundleMetadata(bundle, orEmpty(packs), spotlightPacks, orEmpty(indices));
    }

    private static <T> List<T> orEmpty(@Nullable List<T> list) {
        // Returns the given list itself when it is not null; otherwise it returns an immutable
        // empty list.
        return Objects.requireNonNullElse(list, List.of());
    }

    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Bundle {
        /**
         * Required: the AutoValue constructor rejects null. Blank ids pass here and are refused
         * only by the validator.
         */
        @JsonProperty("id")
        public abstract String id();

        /**
         * Any non-null string is accepted here; IlluminateVersionParser checks the format later,
         * in the validator.
         */
        @JsonProperty("version")
        public abstract String version();

        @Nullable
        @JsonProperty("title")
        public abstract String title();

        @Nullable
        @JsonProperty("description")
        public abstract String description();

        @JsonCreator
        public static Bundle create(@JsonProperty("id") String id,
                                    @JsonProperty("version") String version,
                                    @JsonProperty("title") @Nullable String title,
                                    @JsonProperty("description") @Nullable String description) {
            return new AutoValue_BundleMetadata_Bundle(id, version, title, description);
        }
    }

    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Pack {
        @JsonProperty("id")
        public abstract String id();

        /**
         * Required: a pack without a title fails parsing.
         */
        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        /**
         * A primitive: when the key is absent, Jackson passes false.
         */
        @JsonProperty("is_core")
        public abstract boolean isCore();

        /**
         * Null and empty differ here: null skips the validator's index check, while an empty set
         * passes it.
         */
        @Nullable
        @JsonProperty("required_indices")
        public abstract Set<String> requiredIndices();

        /**
         * Stays null when absent, unlike tags and requirements.
         */
        @Nullable
        @JsonProperty("version_requirements")
        public abstract List<String> versionRequirements();

        @JsonProperty("tags")
        public abstract List<String> tags();

        @JsonProperty("requirements")
        public abstract List<String> requirements();

        /**
         * Each id must match a lookup table in processing.json, or validation fails.
         */
        @JsonProperty("lookup_tables")
        public abstract List<String> lookupTables();

        @JsonCreator
        public static Pack create(@JsonProperty("id") String id,
                                  @JsonProperty("title") String title,
                                  @JsonProperty("description") @Nullable String description,
                                  @JsonProperty("is_core") boolean isCore,
                                  @JsonProperty("required_indices") @Nullable Set<String> requiredIndices,
                                  @JsonProperty("version_requirements") @Nullable List<String> versionRequirements,
                                  @JsonProperty("tags") @Nullable List<String> tags,
                                  @JsonProperty("requirements") @Nullable List<String> requirements,
                                  @JsonProperty("lookup_tables") @Nullable List<String> lookupTables) {
            // Description falls back to "". Tags, requirements and lookup tables fall back to
            // empty lists. requiredIndices and versionRequirements pass through as given.
            return new AutoValue_BundleMetadata_Pack(id, title, Objects.requireNonNullElse(description, ""), isCore,
                    requiredIndices, versionRequirements, orEmpty(tags), orEmpty(requirements), orEmpty(lookupTables));
        }
    }

    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class SpotlightPack {
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("title")
        public abstract String title();

        @JsonProperty("description")
        public abstract String description();

        /**
         * The path of the pack's content pack file inside the bundle.
         */
        @JsonProperty("path")
        public abstract String path();

        @JsonProperty("is_core")
        public abstract boolean isCore();

        @JsonProperty("requirements")
        public abstract List<String> requirements();

        /**
         * Left null when absent, while requirements and tags become empty lists in create().
         */
        @Nullable
        @JsonProperty("version_requirements")
        public abstract List<String> versionRequirements();

        @JsonProperty("tags")
        public abstract List<String> tags();

        @JsonCreator
        public static SpotlightPack create(@JsonProperty("id") String id,
                                           @JsonProperty("title") String title,
                                           @JsonProperty("description") @Nullable String description,
                                           @JsonProperty("path") String path,
                                           @JsonProperty("is_core") boolean isCore,
                                           @JsonProperty("requirements") @Nullable List<String> requirements,
                                           @JsonProperty("version_requirements") @Nullable List<String> versionRequirements,
                                           @JsonProperty("tags") @Nullable List<String> tags) {
            // Same defaulting as Pack: description becomes "", and requirements and tags become
            // empty lists.
            return new AutoValue_BundleMetadata_SpotlightPack(id, title, Objects.requireNonNullElse(description, ""), path,
                    isCore, orEmpty(requirements), versionRequirements, orEmpty(tags));
        }
    }

    /**
     * An index a processing pack can require: the index set holding it, the stream routing into
     * it, and an optional index update file run once against its indices.
     */
    @AutoValue
    @JsonIgnoreProperties(ignoreUnknown = true)
    public abstract static class Index {
        /**
         * The id that Pack.requiredIndices and findIndices match against.
         */
        @JsonProperty("id")
        public abstract String id();

        @JsonProperty("index_set_title")
        public abstract String indexSetTitle();

        @Nullable
        @JsonProperty("index_set_description")
        public abstract String indexSetDescription();

        @JsonProperty("index_set_prefix")
        public abstract String indexSetPrefix();

        /**
         * Null when the index has no update file to run.
         */
        @Nullable
        @JsonProperty("index_update_file")
        public abstract String indexUpdateFile();

        @JsonProperty("stream_title")
        public abstract String streamTitle();

        /**
         * Never null after create(); a missing value becomes "". indexSetDescription, by contrast,
         * stays null.
         */
        @JsonProperty("stream_description")
        public abstract String streamDescription();

        @Nullable
        @JsonProperty("stream_categories")
        public abstract List<String> streamCategories();

        @JsonCreator
        public static Index create(@JsonProperty("id") String id,
                                   @JsonProperty("index_set_title") String indexSetTitle,
                                   @JsonProperty("index_set_description") @Nullable String indexSetDescription,
                                   @JsonProperty("index_set_prefix") String indexSetPrefix,
                                   @JsonProperty("index_update_file") @Nullable String indexUpdateFile,
                                   @JsonProperty("stream_title") String streamTitle,
                                   @JsonProperty("stream_description") @Nullable String streamDescription,
                                   @JsonProperty("stream_categories") @Nullable List<String> streamCategories) {
            // indexSetTitle, indexSetPrefix and streamTitle are required: null fails at the
            // AutoValue constructor.
            return new AutoValue_BundleMetadata_Index(id, indexSetTitle, indexSetDescription, indexSetPrefix,
                    indexUpdateFile, streamTitle, Objects.requireNonNullElse(streamDescription, ""), streamCategories);
        }
    }
}
