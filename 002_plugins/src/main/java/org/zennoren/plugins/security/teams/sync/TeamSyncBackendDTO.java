/*
 * Built through its AutoValue builder, which Jackson also uses for reading. The config property is
 * polymorphic: Jackson picks its concrete class from the config's type field among the subtypes
 * TeamSyncModule registers. toBuilder copies a stored config so that a single property can be
 * replaced while the others are kept.
 */
package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A stored team-sync config: the auth service backend it belongs to and the backend-specific
 * config. The ID is null until the config is saved.
 */
@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = TeamSyncBackendDTO.Builder.class)
public abstract class TeamSyncBackendDTO {
    private static final String FIELD_ID = "id";
    private static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";
    private static final String FIELD_CONFIG = "config";

    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
    public abstract String authServiceBackendId();

    /**
     * A config whose type has no registered subtype fails to deserialize, so the whole DTO cannot
     * be read.
     */
    @JsonProperty(FIELD_CONFIG)
    public abstract TeamSyncBackendConfig config();

    public static Builder builder() {
        return Builder.create();
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // No defaults are preset, so build() throws unless authServiceBackendId and config
            // were both set.
            return new AutoValue_TeamSyncBackendDTO.Builder();
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
        public abstract Builder authServiceBackendId(String authServiceBackendId);

        @JsonProperty(FIELD_CONFIG)
        public abstract Builder config(TeamSyncBackendConfig config);

        public abstract TeamSyncBackendDTO build();
    }
}
