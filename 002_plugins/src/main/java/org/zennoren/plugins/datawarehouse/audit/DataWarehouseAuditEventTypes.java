/*
 * Defines the audit event type identifiers for data warehouse actions and returns them as one
 * fixed set through the PluginAuditEventTypes contract. Each identifier is the shared prefix
 * followed by a resource and an action, so "job:delete" becomes "data_warehouse:job:delete".
 */
package org.zennoren.plugins.datawarehouse.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class DataWarehouseAuditEventTypes implements PluginAuditEventTypes {

    /**
     * The trailing colon is part of the prefix, so the constants below append "resource:action"
     * with no separator of their own.
     */
    public static final String NAMESPACE = "data_warehouse:";

    public static final String DATA_WAREHOUSE_STREAM_CONFIG_UPDATE = NAMESPACE + "stream_config:update";
    public static final String DATA_WAREHOUSE_BACKEND_UPDATE = NAMESPACE + "backend:update";
    public static final String DATA_WAREHOUSE_BACKEND_DELETE = NAMESPACE + "backend:delete";
    public static final String DATA_WAREHOUSE_CONFIGURATION_CREATE = NAMESPACE + "config:create";
    public static final String DATA_WAREHOUSE_CONFIGURATION_UPDATE = NAMESPACE + "config:update";
    public static final String DATA_WAREHOUSE_CONFIGURATION_DELETE = NAMESPACE + "config:delete";
    public static final String DATA_WAREHOUSE_JOB_RESTORE = NAMESPACE + "job:restore";
    public static final String DATA_WAREHOUSE_JOB_DELETE = NAMESPACE + "job:delete";
    public static final String DATA_WAREHOUSE_JOB_OPTIMIZE = NAMESPACE + "job:optimize";
    public static final String DATA_WAREHOUSE_TRIGGER_CANCEL = NAMESPACE + "trigger:cancel";
    public static final String DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE = NAMESPACE + "restored_archive:delete";

    /**
     * Only constants added here are returned by auditEventTypes, so a new constant above must also
     * be added to this builder.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(DATA_WAREHOUSE_STREAM_CONFIG_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_UPDATE)
            .add(DATA_WAREHOUSE_BACKEND_DELETE)
            .add(DATA_WAREHOUSE_CONFIGURATION_CREATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_UPDATE)
            .add(DATA_WAREHOUSE_CONFIGURATION_DELETE)
            .add(DATA_WAREHOUSE_JOB_RESTORE)
            .add(DATA_WAREHOUSE_JOB_DELETE)
            .add(DATA_WAREHOUSE_JOB_OPTIMIZE)
            .add(DATA_WAREHOUSE_TRIGGER_CANCEL)
            .add(DATA_WAREHOUSE_RESTORED_ARCHIVE_DELETE)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        // Every call returns the same immutable instance, which callers cannot modify.
        return EVENT_TYPES;
    }
}
