// Stand-in for the host's stored authentication service backend: its ID, title and backend-specific config.
package org.zennoren.security.authservice;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

public final class AuthServiceBackendDTO {
    private final String id;
    private final String title;
    private final AuthServiceBackendConfig config;

    @JsonCreator
    public AuthServiceBackendDTO(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                                 @JsonProperty("title") String title,
                                 @JsonProperty("config") AuthServiceBackendConfig config) {
        this.id = id;
        this.title = title;
        this.config = config;
    }

    public static AuthServiceBackendDTO create(String title, AuthServiceBackendConfig config) {
        return new AuthServiceBackendDTO(null, title, config);
    }

    @Id
    @ObjectId
    @Nullable
    @JsonProperty("id")
    public String id() {
        return id;
    }

    @JsonProperty("title")
    public String title() {
        return title;
    }

    @JsonProperty("config")
    public AuthServiceBackendConfig config() {
        return config;
    }
}
