package org.zennoren.plugins.datatiering.rollover;

/**
 * Where the rollover of one index stands. ROLLOVER_COMPLETED, SNAPSHOT_FAILED and
 * ROLLOVER_CANCELLED end it.
 */
public enum RolloverState {
    NEW,
    SNAPSHOT_IN_PROGRESS,
    SNAPSHOT_FAILED,
    ROLLOVER_COMPLETED,
    ROLLOVER_CANCELLED
}
