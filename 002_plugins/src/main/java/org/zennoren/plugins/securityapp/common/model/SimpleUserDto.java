package org.zennoren.plugins.securityapp.common.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as offered for assignment: id, user name and full name.
 */
public record SimpleUserDto(@JsonProperty("id") String id,
                            @JsonProperty("username") String username,
                            @JsonProperty("full_name") String fullName) {
}
