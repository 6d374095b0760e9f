package com.dravator.cli;

import com.dravator.jdbc.XGConnection;
import com.dravator.rest.RestServer;

/**
 * Starts the local info and metrics server: {@code Main PORT}. It publishes this session's JVM
 * gauges and serves /commit, /pid, /version, /info and /v1/stats until the process is stopped.
 */
public class Main {
    public static void main(final String[] args) throws Exception {
        // No connection is made here, so the connection-created gauge reads -1.
        new CLIMetrics(XGConnection.sessionID, () -> -1L).registerAll();
        final RestServer server = new RestServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Serving on " + server.getUri());
        Thread.currentThread().join();
    }
}
