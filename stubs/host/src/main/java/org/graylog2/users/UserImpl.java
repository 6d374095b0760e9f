// Stand-in for the host's stored user account.
package org.graylog2.users;

import java.util.List;

import org.graylog2.plugin.database.users.User;

public record UserImpl(String getId, String getName, String getFullName, List<String> getPermissions,
                       boolean isLocalAdmin) implements User {
}
