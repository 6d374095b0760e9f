package org.zennoren.plugins.securityapp.asset.sources.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.zennoren.plugins.securityapp.asset.model.AssetDto;

/**
 * The outcome of an asset import: a summary message, the saved assets and one error per row that
 * failed.
 */
public record AssetImportResult(@JsonProperty("success") boolean success,
                                @JsonProperty("message") String message,
                                @JsonProperty("assets") List<AssetDto> assets,
                                @JsonProperty("errors") List<String> errors) {

    public static AssetImportResult createSuccess(String message, List<AssetDto> assets, List<String> errors) {
        return new AssetImportResult(true, message, assets, errors);
    }
}
