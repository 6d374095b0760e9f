package org.zennoren.plugins.datawarehouse.archive;

import java.time.Instant;

import javax.annotation.Nullable;

/**
 * Row count and timestamp range of a table's current snapshot.
 */
public record TableStatistics(long recordCount, @Nullable Instant minTimestamp, @Nullable Instant maxTimestamp) {
}
