/*
 * Carries an asset to REST clients under the same JSON names as the stored fields. Unlike
 * AssetDto, it has no originalId, sourceAssetId, vulnerability factor or highest risk score, so
 * those values never reach clients through it.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.joda.time.DateTime;

/**
 * An asset as the REST API shows it.
 */
public record AssetResponse(@JsonProperty("id") String id,
                            @JsonProperty("name") String name,
                            @JsonProperty("created_at") DateTime createdAt,
                            @JsonProperty("dn") String dn,
                            @JsonProperty("category") List<String> category,
                            @JsonProperty("priority") Integer priority,
                            @JsonProperty("imported_from") String importedFrom,
                            @JsonProperty("revision") int revision,
                            @JsonProperty("rev_date") DateTime revisionDate,
                            @JsonProperty("details") Asset.Details details,
                            @JsonProperty("vulnerabilities") List<AssetDto.Vulnerability> vulnerabilities,
                            @JsonProperty("risk_score") Double riskScore,
                            @JsonProperty("normalized_risk_score") Double normalizedRiskScore) {

    /**
     * Takes the record's components in the same order as the canonical constructor. Any argument
     * may be null except revision, which is a primitive.
     */
    public static AssetResponse create(String id, String name, DateTime createdAt, String dn, List<String> category,
                                       Integer priority, String importedFrom, int revision, DateTime revisionDate,
                                       Asset.Details details, List<AssetDto.Vulnerability> vulnerabilities,
                                       Double riskScore, Double normalizedRiskScore) {
        // Passes every argument straight through. Adding a component means changing the record
        // header, this signature and this call together.
        return new AssetResponse(id, name, createdAt, dn, category, priority, importedFrom, revision, revisionDate,
                details, vulnerabilities, riskScore, normalizedRiskScore);
    }
}
