/*
 * Asset kind for people: it wraps an AssetDto and reads the dto's details as user details, which
 * hold lists of user names and email addresses. The nested Factory builds one from a dto.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A person, known by their user names and email addresses.
 */
public class UserAsset extends Asset {
    public static final String TYPE = "user";

    public UserAsset(AssetDto dto) {
        super(dto);
    }

    @Override
    public Details getAssetDetails() {
        // The cast fails with ClassCastException if the dto's details belong to another asset
        // kind.
        return (Details) dto.details();
    }

    public record Details(@JsonProperty("usernames") List<String> usernames,
                          @JsonProperty("email_addresses") List<String> emailAddresses) implements Asset.Details {
        /**
         * Serialized as "type", marking the stored details as the user kind.
         */
        @Override
        @JsonProperty("type")
        public String type() {
            return TYPE;
        }
    }

    public static class Factory implements Asset.Factory {
        @Override
        public UserAsset create(AssetDto dto) {
            return new UserAsset(dto);
        }
    }
}
