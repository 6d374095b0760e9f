// Stand-in for the host's type of permission sets that plug-ins register.
package org.graylog2.plugin.security;

import java.util.Set;

public interface PluginPermissions {
    Set<Permission> permissions();

    Set<Permission> readerBasePermissions();
}
