/*
 * Immutable team record that MongoJack stores and Jackson reads through the AutoValue builder,
 * because the abstract class has no constructor Jackson could call. The FIELD_ constants are
 * package-visible, so TeamsService builds its filters, updates and compound index from the same
 * names the JSON properties use. The builder presets an empty member set, so a document with no
 * users key still builds.
 */
package org.zennoren.plugins.security.teams;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * A team of users. A team synced from a remote directory names the auth service backend it came
 * from and the remote group's ID; other teams leave both null.
 */
@JsonAutoDetect
@AutoValue
@JsonDeserialize(builder = TeamDTO.Builder.class)
public abstract class TeamDTO {
    /**
     * Renaming a value here changes the stored key and every TeamsService query on it at once,
     * while documents already stored keep the old key.
     */
    static final String FIELD_ID = "id";
    static final String FIELD_NAME = "name";
    static final String FIELD_DESCRIPTION = "description";
    static final String FIELD_USERS = "users";
    static final String FIELD_AUTH_SERVICE_BACKEND_ID = "auth_service_backend_id";
    static final String FIELD_REMOTE_ID = "remote_id";

    /**
     * MongoJack maps this property to the document's _id and stores it as an ObjectId, handing out
     * its hex string; TeamsService.get rebuilds the ObjectId from that string.
     */
    @Id
    @ObjectId
    @Nullable
    @JsonProperty(FIELD_ID)
    public abstract String id();

    @JsonProperty(FIELD_NAME)
    public abstract String name();

    @Nullable
    @JsonProperty(FIELD_DESCRIPTION)
    public abstract String description();

    /**
     * The database IDs of the team's members.
     */
    @JsonProperty(FIELD_USERS)
    public abstract Set<String> users();

    @Nullable
    @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
    public abstract String authServiceBackendId();

    @Nullable
    @JsonProperty(FIELD_REMOTE_ID)
    public abstract String remoteId();

    @AutoValue.Builder
    public abstract static class Builder {
        @JsonCreator
        public static Builder create() {
            // Without this preset, build() would throw for a stored team that has no users key; a
            // users value read from JSON replaces it.
            return new AutoValue_TeamDTO.Builder().users(ImmutableSet.of());
        }

        @Id
        @ObjectId
        @JsonProperty(FIELD_ID)
        public abstract Builder id(@Nullable String id);

        @JsonProperty(FIELD_NAME)
        public abstract Builder name(String name);

        @JsonProperty(FIELD_DESCRIPTION)
        public abstract Builder description(@Nullable String description);

        @JsonProperty(FIELD_USERS)
        public abstract Builder users(Set<String> users);

        @JsonProperty(FIELD_AUTH_SERVICE_BACKEND_ID)
        public abstract Builder authServiceBackendId(@Nullable String authServiceBackendId);

        @JsonProperty(FIELD_REMOTE_ID)
        public abstract Builder remoteId(@Nullable String remoteId);

        public abstract TeamDTO build();
    }
}
