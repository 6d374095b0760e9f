/*
 * Registers no permissions: both sets are empty, so the module adds nothing to the permission list
 * or to the base permissions of readers.
 */
package org.zennoren.plugins.securityapp.investigations.rest;

import java.util.Set;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

/**
 * Permissions of investigations, registered by the investigations module.
 */
public class InvestigationPermissions implements PluginPermissions {
    @Override
    public Set<Permission> permissions() {
        return Set.of();
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        return Set.of();
    }
}
