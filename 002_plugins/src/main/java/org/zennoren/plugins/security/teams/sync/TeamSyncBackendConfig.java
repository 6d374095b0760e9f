package org.zennoren.plugins.security.teams.sync;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The backend-specific part of a team-sync config. The "type" names the backend implementation;
 * each implementation registers its config class as a Jackson subtype under that name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = TeamSyncBackendConfig.TYPE_FIELD, visible = true)
public interface TeamSyncBackendConfig {
    String TYPE_FIELD = "type";

    @JsonProperty(TYPE_FIELD)
    String type();
}
