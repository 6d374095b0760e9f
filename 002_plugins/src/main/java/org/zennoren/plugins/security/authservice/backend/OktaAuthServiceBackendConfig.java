package org.zennoren.plugins.security.authservice.backend;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.zennoren.security.authservice.AuthServiceBackendConfig;

/**
 * Auth service backend config for Okta: the base URL of the Okta organisation.
 */
@JsonAutoDetect
@AutoValue
@JsonTypeName(OktaAuthServiceBackendConfig.TYPE_NAME)
@JsonDeserialize(builder = OktaAuthServiceBackendConfig.Builder.class)
public abstract class OktaAuthServiceBackendConfig implements AuthServiceBackendConfig {
    public static final String TYPE_NAME = "okta";
    private static final String FIELD_OKTA_BASE_URL = "okta_base_url";

    @JsonProperty(FIELD_OKTA_BASE_URL)
    public abstract String oktaBaseUrl();

    public static Builder builder() {
        return Builder.create();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            return new AutoValue_OktaAuthServiceBackendConfig.Builder().type(TYPE_NAME);
        }

        @JsonProperty(TYPE_FIELD)
        public abstract Builder type(String type);

        @JsonProperty(FIELD_OKTA_BASE_URL)
        public abstract Builder oktaBaseUrl(String oktaBaseUrl);

        public abstract OktaAuthServiceBackendConfig build();
    }
}
