/*
 * Opens a loopback server socket and points the AI proxy URL at it, with the summary flag on. Each
 * of the three client calls must end in NotAuthorizedException. After the host is closed, accept
 * must time out, which shows that no connection reached the socket.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import jakarta.ws.rs.NotAuthorizedException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.SecurityAppConfiguration;
import org.zennoren.plugins.securityapp.investigations.InvestigationsModule;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertThrows;

class AIProxyClientTest {
    @Test
    void everyCallEndsInTheLicenceRefusalBeforeAnythingIsSent() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one, on loopback only.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Properties settings = new Properties();
            settings.setProperty("feature_flag." + InvestigationsModule.FEATURE_FLAG_INVESTIGATION_SUMMARY, "on");
            settings.setProperty(SecurityAppConfiguration.AI_PROXY_URL, "http://127.0.0.1:" + proxy.getLocalPort() + "/");
            try (HostStart host = HostStart.start(settings)) {
                final AIProxyClient client = host.injector().getInstance(AIProxyClient.class);

                assertThrows(NotAuthorizedException.class, () -> client.putEmptyRequest("terms"));
                assertThrows(NotAuthorizedException.class, () -> client.getRequest("quota", "No quota"));
                // The request values are passed as they stand; the call is expected to fail before
                // they are used.
                assertThrows(NotAuthorizedException.class,
                        () -> client.request(new AIProxyClient.BedrockRequest("Summarize", 100, 0.5f, 0.9f)));
            }
            // Without a timeout, accept would block forever when nothing connected; a pending
            // connection would be accepted instead of timing out.
            proxy.setSoTimeout(200);
            assertThrows(SocketTimeoutException.class, proxy::accept);
        }
    }
}
