/*
 * Holds one stored asset as an immutable AutoValue value, which Jackson reads through its builder.
 * The FIELD_ constants are the stored property names that the database services filter, sort,
 * index and update on, so renaming one changes both the stored documents and those queries. The
 * builder must have name and details before build; revision starts at 0, and every other property
 * may stay null.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import java.util.List;

import javax.annotation.Nullable;

import org.joda.time.DateTime;
import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored asset, or one of its earlier revisions in the history collection (there originalId
 * names the asset). The details hold the type-specific fields.
 */
@AutoValue
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = AssetDto.Builder.class)
public abstract class AssetDto {
    /**
     * Field names shared by the JSON mapping below and by the Mongo filters, indexes and updates
     * in the asset services; each constant must stay equal to the property it names.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_DN = "dn";
    public static final String FIELD_CATEGORY = "category";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_IMPORTED_FROM = "imported_from";
    public static final String FIELD_SOURCE_ASSET_ID = "source_asset_id";
    public static final String FIELD_REVISION = "revision";
    public static final String FIELD_REVISION_DATE = "rev_date";
    public static final String FIELD_ORIGINAL_ID = "orig_id";
    public static final String FIELD_DETAILS = "details";
    public static final String FIELD_VULNERABILITIES = "vulnerabilities";
    public static final String FIELD_VULNERABILITY_FACTOR = "vulnerability_factor";
    public static final String FIELD_RISK_SCORE = "risk_score";
    public static final String FIELD_NORMALIZED_RISK_SCORE = "normalized_risk_score";
    public static final String FIELD_HIGHEST_RISK_SCORE = "highest_risk_score";

    /**
     * Stored as the document's _id as an ObjectId and exposed as its hex string. It is null until
     * the asset is first inserted, which is how DBAssetService.save tells an insert from a
     * replace.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public abstract String id();

    /**
     * Required, so build fails without a name. DBAssetService.save compares names regardless of
     * case when it checks uniqueness.
     */
    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @Nullable
    @JsonProperty(FIELD_CREATED_AT)
    public abstract DateTime createdAt();

    @Nullable
    @JsonProperty(FIELD_DN)
    public abstract String dn();

    @Nullable
    @JsonProperty(FIELD_CATEGORY)
    public abstract List<String> category();

    /**
     * Boxed so that an asset without a priority stays null instead of reading as 0;
     * streamWithPriority filters on this value.
     */
    @Nullable
    @JsonProperty(FIELD_PRIORITY)
    public abstract Integer priority();

    @Nullable
    @JsonProperty(FIELD_IMPORTED_FROM)
    public abstract String importedFrom();

    @Nullable
    @JsonProperty(FIELD_SOURCE_ASSET_ID)
    public abstract String sourceAssetId();

    /**
     * Primitive, so it is never null; the builder starts it at 0. History rows keep the revision
     * they had when they were replaced.
     */
    @JsonProperty(FIELD_REVISION)
    public abstract int revision();

    @Nullable
    @JsonProperty(FIELD_REVISION_DATE)
    public abstract DateTime revisionDate();

    /**
     * Set on history rows, where it holds the id of the asset the revision belongs to; the history
     * lookups filter on it.
     */
    @Nullable
    @JsonProperty(FIELD_ORIGINAL_ID)
    public abstract String originalId();

    /**
     * Required; read as MachineAsset.Details or UserAsset.Details depending on its type property.
     */
    @JsonProperty(FIELD_DETAILS)
    public abstract Asset.Details details();

    /**
     * DBAssetService.clearVulnerabilities removes entries from this list by scanner, and
     * optionally by scan.
     */
    @Nullable
    @JsonProperty(FIELD_VULNERABILITIES)
    public abstract List<Vulnerability> vulnerabilities();

    @Nullable
    @JsonProperty(FIELD_VULNERABILITY_FACTOR)
    public abstract Double vulnerabilityFactor();

    @Nullable
    @JsonProperty(FIELD_RISK_SCORE)
    public abstract Double riskScore();

    /**
     * Clamped to 0..100 from the raw risk score, and written together with riskScore by
     * updateRiskScore.
     */
    @Nullable
    @JsonProperty(FIELD_NORMALIZED_RISK_SCORE)
    public abstract Double normalizedRiskScore();

    /**
     * Only ever raised: updateRiskScore writes it with a max update, so a stored 70 followed by a
     * new score of 40 keeps 70.
     */
    @Nullable
    @JsonProperty(FIELD_HIGHEST_RISK_SCORE)
    public abstract Double highestRiskScore();

    public static Builder builder() {
        return Builder.create();
    }

    /**
     * Returns a copy as a builder, used to change single properties such as id or createdAt while
     * keeping the rest.
     */
    public abstract Builder toBuilder();

    /**
     * A vulnerability that a scanner reported for the asset in one of its scans, with its CVSS
     * score (0 to 10).
     */
    public record Vulnerability(@JsonProperty("scanner_id") String scannerId,
                                @JsonProperty("scan_id") String scanId,
                                @JsonProperty("cve") String cve,
                                @JsonProperty("cvss_score") double cvssScore) {
    }

    /**
     * Jackson fills this builder by the same property names and then calls build, so a stored
     * document without a name or details cannot be read.
     */
    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Sets revision to 0 up front, because leaving a primitive property unset would make
            // build fail.
            return new AutoValue_AssetDto.Builder().revision(0);
        }

        @Id
        @ObjectId
        @JsonProperty("id")
        public abstract Builder id(String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_CREATED_AT)
        public abstract Builder createdAt(DateTime createdAt);

        @JsonProperty(FIELD_DN)
        public abstract Builder dn(String dn);

        @JsonProperty(FIELD_CATEGORY)
        public abstract Builder category(List<String> category);

        @JsonProperty(FIELD_PRIORITY)
        public abstract Builder priority(Integer priority);

        @JsonProperty(FIELD_IMPORTED_FROM)
        public abstract Builder importedFrom(String importedFrom);

        @JsonProperty(FIELD_SOURCE_ASSET_ID)
        public abstract Builder sourceAssetId(String sourceAssetId);

        @JsonProperty(FIELD_REVISION)
        public abstract Builder revision(int revision);

        @JsonProperty(FIELD_REVISION_DATE)
        public abstract Builder revisionDate(DateTime revisionDate);

        @JsonProperty(FIELD_ORIGINAL_ID)
        public abstract Builder originalId(String originalId);

        @JsonProperty(FIELD_DETAILS)
        public abstract Builder details(Asset.Details details);

        @JsonProperty(FIELD_VULNERABILITIES)
        public abstract Builder vulnerabilities(List<Vulnerability> vulnerabilities);

        @JsonProperty(FIELD_VULNERABILITY_FACTOR)
        public abstract Builder vulnerabilityFactor(Double vulnerabilityFactor);

        @JsonProperty(FIELD_RISK_SCORE)
        public abstract Builder riskScore(Double riskScore);

        @JsonProperty(FIELD_NORMALIZED_RISK_SCORE)
        public abstract Builder normalizedRiskScore(Double normalizedRiskScore);

        @JsonProperty(FIELD_HIGHEST_RISK_SCORE)
        public abstract Builder highestRiskScore(Double highestRiskScore);

        public abstract AssetDto build();
    }
}
