package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * An asset of one type, read from its stored DTO. The type-specific details are kept in the DTO
 * and named by their "type" property ("machine" or "user").
 */
public abstract class Asset {
    protected final AssetDto dto;

    protected Asset(AssetDto dto) {
        this.dto = dto;
    }

    public abstract Details getAssetDetails();

    /**
     * The details as the REST responses show them.
     */
    public Details getAssetDetailsResponse() {
        return getAssetDetails();
    }

    /**
     * Creates the asset of its type from a stored DTO. The factories are bound by asset type.
     */
    public interface Factory {
        Asset create(AssetDto dto);
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = MachineAsset.Details.class, name = MachineAsset.TYPE),
            @JsonSubTypes.Type(value = UserAsset.Details.class, name = UserAsset.TYPE)
    })
    public interface Details {
        @JsonProperty("type")
        String type();
    }
}
