/*
 * Jackson writes and reads this config under the okta type name, and the builder presets that name
 * so that a config built in code carries the same type as one read from storage.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.plugins.security.teams.sync.TeamSyncBackendConfig;
import org.graylog2.security.encryption.EncryptedValue;

/**
 * Team-sync config for Okta: the API token used to read groups. The Okta base URL comes from the
 * auth service backend's config.
 */
@JsonAutoDetect
@AutoValue
@JsonTypeName(OktaTeamSyncBackendConfig.TYPE_NAME)
@JsonDeserialize(builder = OktaTeamSyncBackendConfig.Builder.class)
public abstract class OktaTeamSyncBackendConfig implements TeamSyncBackendConfig {
    public static final String TYPE_NAME = "okta";
    private static final String FIELD_OKTA_API_TOKEN = "okta_api_token";

    @JsonProperty(FIELD_OKTA_API_TOKEN)
    public abstract EncryptedValue oktaApiToken();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // A type value in the JSON overwrites this preset; the interface's EXISTING_PROPERTY
            // setting with visible true keeps the type in the input, so it reaches the type setter
            // below.
            return new AutoValue_OktaTeamSyncBackendConfig.Builder().type(TYPE_NAME);
        }

        @JsonProperty(TYPE_FIELD)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OKTA_API_TOKEN)
        public abstract Builder oktaApiToken(EncryptedValue oktaApiToken);

        /**
         * Throws unless the token was set; the type is already set by create().
         */
        public abstract OktaTeamSyncBackendConfig build();
    }
}
