// Stand-in for the host's user account, handed on to the services that act for a user.
package org.graylog2.plugin.database.users;

import org.graylog2.plugin.database.Persisted;

public interface User extends Persisted {
    String getName();
}
