/*
 * Runs both OpenID grant clients against a stub provider, using an HttpClient that follows
 * redirects as the user's browser. The device test polls for a token on another thread and
 * approves it by opening the verification URI. The PKCE test goes from the authorization URL
 * through the client's local callback to a token, then sends callbacks with an unknown state and
 * with a denial. Tokens from the stub are read as base64url-encoded JSON.
 */
package com.dravator.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravator.auth.OpenIDAuthenticators.AuthorizationCodeWithPKCEClient;
import com.dravator.auth.OpenIDAuthenticators.DeviceAuthorizationGrant;
import com.dravator.auth.OpenIDAuthenticators.DeviceAuthorizationGrantClient;
import com.dravator.auth.OpenIDAuthenticators.OAuthToken;
import com.dravator.jdbc.proto.ClientWireProtocol.OpenIDAuthenticator;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zennoren.stubs.openid.OpenIdProvider;

class OpenIDAuthenticatorsTest {
    /**
     * Port 0 lets the stub pick a free port. The authenticator below reads its issuer, which works
     * because field initializers run in the order they are written.
     */
    private final OpenIdProvider provider = new OpenIdProvider(0);
    private final OpenIDAuthenticator authenticator = OpenIDAuthenticator.newBuilder()
            .setIssuer(provider.issuer()).setClientId("driver").addScope("openid").addScope("profile").build();
    /**
     * Following redirects lets one send() travel from the authorization URL through the provider
     * to the callback.
     */
    private final HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * The throws clause is what allows the field initializers above to throw checked exceptions.
     */
    OpenIDAuthenticatorsTest() throws Exception {
    }

    @AfterEach
    void stop() {
        provider.close();
    }

    private HttpResponse<String> open(final String url) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject decode(final OAuthToken token) throws AuthException {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(token.getToken()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void deviceFlowPollsUntilTheUserApproves() throws Exception {
        final DeviceAuthorizationGrant<OAuthToken> grant = DeviceAuthorizationGrantClient.create(authenticator);
        // getToken blocks while it polls, so it runs on another thread. Its checked exceptions are
        // rewrapped because a Supplier cannot throw them.
        final CompletableFuture<OAuthToken> token = CompletableFuture.supplyAsync(() -> {
            try {
                return grant.getToken(20_000);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The 300 ms pause lets polling start. No one has approved yet, so the future must still
        // be pending.
        Thread.sleep(300);
        assertFalse(token.isDone());
        // Opening the verification URI with the user code is the approval step. After it, the
        // polling thread should produce a token within the 10 seconds allowed.
        assertEquals(200, open(grant.getVerificationURI() + "?user_code=" + grant.getUserCode()).statusCode());
        assertTrue(decode(token.get(10, TimeUnit.SECONDS)).has("access_token"));
    }

    @Test
    void pkceFlowFromBrowserThroughCallbackToToken() throws Exception {
        final int port;
        // Binds port 0 to learn a free port, then closes the socket so the callback client can
        // bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        final AuthorizationCodeWithPKCEClient client = new AuthorizationCodeWithPKCEClient("localhost", port, false);
        // The client is started before any grant is created. The finally block closes it even when
        // an assertion fails.
        client.start();
        try {
            final var grant = client.create(authenticator);
            // This one request follows the redirects all the way to the local callback, so a 200
            // means the callback took the code. The body is printed if the check fails.
            final HttpResponse<String> landing = open(grant.getURL());
            assertEquals(200, landing.statusCode(), landing.body());
            final JsonObject token = decode(grant.getToken().get(10, TimeUnit.SECONDS));
            assertTrue(token.has("access_token"));
            // 43 characters is the length of 32 bytes in unpadded base64url: 32 × 4 / 3, rounded
            // up.
            assertEquals(43, token.get("code_verifier").getAsString().length());

            // A random state matches no pending grant, so the callback answers 400 with an
            // "unknown request id" message.
            final HttpResponse<String> unknown = open(String.format(
                    "http://localhost:%d/dravator/oauth2/v1/callback?code=c&state=%s", port, java.util.UUID.randomUUID()));
            assertEquals(400, unknown.statusCode());
            assertTrue(unknown.body().contains("unknown request id"));

            // The user denies consent: the provider redirects back with an error instead of a code.
            final var deniedGrant = client.create(authenticator);
            // Pulls the state query parameter out of the authorization URL. If there is no state
            // parameter, the regex does not match and the whole URL comes back unchanged.
            final String state = deniedGrant.getURL().replaceAll(".*[?&]state=([^&]*).*", "$1");
            final HttpResponse<String> denied = open(String.format(
                    "http://localhost:%d/dravator/oauth2/v1/callback?error=access_denied&state=%s", port, state));
            // An error callback for a known state answers 500 and completes that grant's future
            // exceptionally. The provider's error code appears in the cause's message.
            assertEquals(500, denied.statusCode());
            final ExecutionException failed = assertThrows(ExecutionException.class,
                    () -> deniedGrant.getToken().get(10, TimeUnit.SECONDS));
            assertTrue(failed.getCause().getMessage().contains("access_denied"), failed.getCause().getMessage());
        } finally {
            client.close();
        }
    }
}
