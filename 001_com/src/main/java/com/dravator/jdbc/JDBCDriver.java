package com.dravator.jdbc;

import java.util.Optional;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The driver's logging setup, shared with the libraries it runs.
 */
public class JDBCDriver {
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /**
     * Gives the target logger the handlers and level of the driver's logger, so its records go where
     * the driver's go. The given level is the least severe the target logs at; it also applies when
     * the driver's logger has no level of its own.
     */
    public static void copyJDBCLoggingConfig(final Logger target, final Optional<Level> minLevel) {
        for (final Handler handler : target.getHandlers()) {
            target.removeHandler(handler);
        }
        for (final Handler handler : LOGGER.getHandlers()) {
            target.addHandler(handler);
        }
        target.setUseParentHandlers(LOGGER.getUseParentHandlers());
        Level level = LOGGER.getLevel();
        if (minLevel.isPresent() && (level == null || level.intValue() < minLevel.get().intValue())) {
            level = minLevel.get();
        }
        target.setLevel(level);
    }
}
