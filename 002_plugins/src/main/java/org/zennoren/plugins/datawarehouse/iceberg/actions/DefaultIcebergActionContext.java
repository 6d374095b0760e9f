package org.zennoren.plugins.datawarehouse.iceberg.actions;

import java.util.function.LongConsumer;
import java.util.function.Supplier;

/**
 * How an Iceberg maintenance action learns that it should stop and reports its work: first the
 * total number of units, then each finished batch of units.
 */
public record DefaultIcebergActionContext(Supplier<Boolean> isCancelled, LongConsumer totalUnits, LongConsumer unitsDone) {

    /**
     * Throws IcebergActionCancelledException once the action should stop.
     */
    public void checkCancelled() {
        if (Boolean.TRUE.equals(isCancelled.get())) {
            throw new IcebergActionCancelledException("Iceberg action cancelled");
        }
    }
}
