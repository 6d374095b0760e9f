package com.dravator.jdbc;

import com.dravator.metrics.Gauge;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A connection to the database.
 */
public class XGConnection {
    /**
     * Identifies this client process in metrics and logs; one per JVM.
     */
    public static final String sessionID = UUID.randomUUID().toString();

    /**
     * Gauges of the connection pool shared by all connections. No pool is kept by this code, so
     * there are none.
     */
    public static List<Gauge> getConnectionPoolGauges() {
        return Collections.emptyList();
    }
}
