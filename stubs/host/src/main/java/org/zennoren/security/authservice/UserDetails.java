// Stand-in for the host's details of a user who signs in through an authentication service backend.
package org.zennoren.security.authservice;

import java.util.Optional;

import javax.annotation.Nullable;

public final class UserDetails {
    private final String username;
    private final String base64AuthServiceUid;
    private final String databaseId;

    private UserDetails(String username, String base64AuthServiceUid, @Nullable String databaseId) {
        this.username = username;
        this.base64AuthServiceUid = base64AuthServiceUid;
        this.databaseId = databaseId;
    }

    /**
     * @param base64AuthServiceUid the user's unique ID in the authentication service, Base64-encoded
     * @param databaseId           the ID of the host's user record, null before it is provisioned
     */
    public static UserDetails create(String username, String base64AuthServiceUid, @Nullable String databaseId) {
        return new UserDetails(username, base64AuthServiceUid, databaseId);
    }

    public String username() {
        return username;
    }

    public String base64AuthServiceUid() {
        return base64AuthServiceUid;
    }

    public Optional<String> databaseId() {
        return Optional.ofNullable(databaseId);
    }
}
