package org.zennoren.plugins.datawarehouse.iceberg;

import com.github.joschi.jadconfig.Parameter;

import java.time.Duration;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Server settings for the maintenance of the data warehouse's Iceberg tables.
 */
public class DataWarehouseIcebergConfiguration implements PluginConfigBean {
    @Parameter("data_warehouse_iceberg_retain_last_num_snapshots")
    private int retainLastNumSnapshots = 5;

    /**
     * An ISO-8601 duration, e.g. "P7D".
     */
    @Parameter("data_warehouse_iceberg_expire_snapshots_older_than")
    private String expireSnapshotsOlderThan = "P1D";

    public int retainLastNumSnapshots() {
        return retainLastNumSnapshots;
    }

    public Duration expireSnapshotsOlderThan() {
        return Duration.parse(expireSnapshotsOlderThan);
    }
}
