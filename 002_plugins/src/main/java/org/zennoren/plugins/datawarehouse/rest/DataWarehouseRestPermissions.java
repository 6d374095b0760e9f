/*
 * Declares the five permission strings the data warehouse REST resource checks and registers each
 * with a human-readable description for the plugin permission system. No permissions are
 * contributed to the reader base set.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.google.common.collect.ImmutableSet;

import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.plugin.security.Permission;
import org.graylog2.plugin.security.PluginPermissions;

public class DataWarehouseRestPermissions implements PluginPermissions {
    public static final String DATA_WAREHOUSE_CONFIG_READ = "data_warehouse_config:read";
    public static final String DATA_WAREHOUSE_CONFIG_UPDATE = "data_warehouse_config:update";
    public static final String DATA_WAREHOUSE_RESTORE = "data_warehouse_archive:restore";
    public static final String DATA_WAREHOUSE_DELETE = "data_warehouse_archive:delete";
    public static final String DATA_WAREHOUSE_OPTIMIZE = "data_warehouse_archive:optimize";

    /**
     * Built once in the constructor and returned as-is by permissions().
     */
    private final ImmutableSet<Permission> permissions;

    public DataWarehouseRestPermissions() {
        this.permissions = ImmutableSet.of(
                Permission.create(
                        DATA_WAREHOUSE_CONFIG_READ,
                        "Read data warehouse config"
                ),
                Permission.create(
                        DATA_WAREHOUSE_CONFIG_UPDATE,
                        "Update data warehouse config"
                ),
                Permission.create(
                        DATA_WAREHOUSE_RESTORE,
                        "Restore data warehouse archive"
                ),
                Permission.create(
                        DATA_WAREHOUSE_DELETE,
                        "Delete data from data warehouse archive"
                ),
                Permission.create(
                        DATA_WAREHOUSE_OPTIMIZE,
                        "Optimize data in data warehouse archive"
                )
        );
    }

    @Override
    public Set<Permission> permissions() {
        return this.permissions;
    }

    @Override
    public Set<Permission> readerBasePermissions() {
        // An empty set, so none of these permissions is added to the reader base permissions.
        return Set.of();
    }

    /**
     * Builds a new instance instead of reading this.permissions; the result is the same five
     * permission strings, collected into a Set with no ordering kept.
     */
    public Set<String> allPermissions() {
        return new DataWarehouseRestPermissions()
            .permissions()
            .stream()
            .map(Permission::permission)
            .collect(Collectors.toSet());
    }

}
