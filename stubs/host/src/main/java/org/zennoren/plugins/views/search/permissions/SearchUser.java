// Stand-in for the host's signed-in user as seen by searches and views.
package org.zennoren.plugins.views.search.permissions;

public class SearchUser {
    private final String username;
    private final boolean admin;

    public SearchUser(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    public String username() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }
}
