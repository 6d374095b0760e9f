/*
 * Starts the REST server on a free port with CLI metrics registered and reads each endpoint
 * through a plain HttpClient. The get helper fails the test on any status other than 200. Once the
 * gauges are removed, /v1/stats must stop listing them, so removals made while the server runs
 * show in later reads.
 */
package com.dravator.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravator.jdbc.XGConnection;
import com.dravator.rest.RestServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class RestServerTest {
    private static String get(final URI base, final String path) throws Exception {
        final HttpResponse<String> rsp = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(base.resolve(path)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, rsp.statusCode(), path);
        return rsp.body();
    }

    @Test
    void servesInfoAndTheSessionsGaugesOnAFreePort() throws Exception {
        final int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The supplier fixes the connection-creation gauge at 42, which the stats check below
        // looks for.
        final CLIMetrics metrics = new CLIMetrics(XGConnection.sessionID, () -> 42L);
        metrics.registerAll();
        // try-with-resources closes the server even when an assertion fails.
        try (RestServer server = new RestServer(port)) {
            server.start();
            final URI base = server.getUri();
            assertEquals(String.valueOf(CLIMetrics.getPID()), get(base, "/pid"));
            assertEquals("0.0", get(base, "/version"));
            assertTrue(get(base, "/commit").contains("\"git_commit_short\":\"fd1ca4ae21c7\""));
            assertTrue(get(base, "/info").contains("\"client_session_id\":\"" + XGConnection.sessionID + "\""));
            final String stats = get(base, "/v1/stats");
            assertTrue(stats.contains("\"name\":\"cli.version\""));
            assertTrue(stats.contains("\"name\":\"cli.connection.createdAt\",\"value\":42"), stats);

            // Removal happens while the server is still up, so the next stats read must already
            // leave the gauge out.
            metrics.removeAll();
            assertFalse(get(base, "/v1/stats").contains("cli.connection.createdAt"));
        }
    }
}
