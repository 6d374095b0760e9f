// Stand-in for the host's context of the user a request runs as.
package org.zennoren.security;

import org.graylog2.plugin.database.users.User;

public class UserContext {
    private final User user;

    public UserContext(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    /** Whether the user holds the permission; every request runs as the host start's local admin. */
    public boolean isPermitted(String permission) {
        return org.zennoren.stubs.host.LocalAdmin.subject().isPermitted(permission);
    }
}
