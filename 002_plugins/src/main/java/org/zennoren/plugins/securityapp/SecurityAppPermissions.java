package org.zennoren.plugins.securityapp;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Permissions of the security app, registered by the security app module.
 */
public class SecurityAppPermissions implements PluginPermissions {
    @Override
    public Set<Permission> permissions() {
        return Set.of();
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
