// Stand-in for the host's user account, handed on to the services that act for a user: name, full name, granted permissions, and whether it is the local admin.
package org.graylog2.plugin.database.users;

import java.util.List;

import org.graylog2.plugin.database.Persisted;

public interface User extends Persisted {
    String getName();

    String getFullName();

    List<String> getPermissions();

    boolean isLocalAdmin();
}
