// Stand-in for an OpenID Connect provider: discovery, device authorization, authorization code with PKCE, token.
package org.zennoren.stubs.openid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Listens on 127.0.0.1 with the issuer {@code http://localhost:PORT}. A device is approved when
 * its user code is opened at the verification URI; until then the token endpoint answers
 * authorization_pending. The authorization endpoint signs the user in at once and redirects back
 * with a code and the state; the code is exchanged only with the verifier of its S256 challenge.
 * Start: {@code OpenIdProvider PORT} (0 picks a free port).
 */
public final class OpenIdProvider implements AutoCloseable {
    private final HttpServer server;
    private final String issuer;
    /** device code to user code, and the user codes approved so far */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> approved = ConcurrentHashMap.newKeySet();
    /** authorization code to the authorization request's parameters */
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();

    public OpenIdProvider(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        issuer = "http://localhost:" + server.getAddress().getPort();
        // The discovery document names only these four values; a full OpenID Connect provider must
        // also publish jwks_uri, response_types_supported, subject_types_supported and
        // id_token_signing_alg_values_supported.
        server.createContext("/.well-known/openid-configuration", ex -> json(ex, 200, Map.of(
                "issuer", issuer,
                "device_authorization_endpoint", issuer + "/device",
                "authorization_endpoint", issuer + "/authorize",
                "token_endpoint", issuer + "/token")));
        server.createContext("/device", this::device);
        server.createContext("/activate", this::activate);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.start();
    }

    public String issuer() {
        return issuer;
    }

    private void device(final HttpExchange ex) throws IOException {
        final String deviceCode = UUID.randomUUID().toString();
        final String userCode = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
        devices.put(deviceCode, userCode);
        final Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("device_code", deviceCode);
        rsp.put("user_code", userCode);
        rsp.put("verification_uri", issuer + "/activate");
        rsp.put("verification_uri_complete", issuer + "/activate?user_code=" + userCode);
        // expires_in and interval are only advertised: device codes never expire and fast polling
        // never gets slow_down, unlike a real provider, which answers expired_token after expiry
        // and may send slow_down.
        rsp.put("expires_in", 600);
        rsp.put("interval", 1);
        json(ex, 200, rsp);
    }

    private void activate(final HttpExchange ex) throws IOException {
        final String userCode = params(ex.getRequestURI().getRawQuery()).get("user_code");
        final boolean known = userCode != null && devices.containsValue(userCode);
        // Opening the URI is enough to approve the device; no user signs in or confirms, as one
        // would at a real provider.
        if (known) {
            approved.add(userCode);
        }
        text(ex, known ? 200 : 404, known ? "Device approved" : "Unknown user code");
    }

    private void authorize(final HttpExchange ex) throws IOException {
        final Map<String, String> req = params(ex.getRequestURI().getRawQuery());
        if (!"S256".equals(req.get("code_challenge_method")) || req.get("redirect_uri") == null) {
            text(ex, 400, "S256 code_challenge and redirect_uri are required");
            return;
        }
        // No user is prompted, and client_id, scope and redirect_uri are not checked against any
        // registration, unlike a real provider.
        final String code = UUID.randomUUID().toString();
        codes.put(code, req);
        ex.getResponseHeaders().add("Location", req.get("redirect_uri") + "?code=" + code + "&state="
                + encode(req.getOrDefault("state", "")));
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private void token(final HttpExchange ex) throws IOException {
        final Map<String, String> req = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        final String grant = req.getOrDefault("grant_type", "");
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            final String userCode = devices.get(req.getOrDefault("device_code", ""));
            if (userCode == null) {
                error(ex, "invalid_grant", "unknown device code");
            } else if (!approved.contains(userCode)) {
                error(ex, "authorization_pending", "the user has not approved the device yet");
            } else {
                devices.remove(req.get("device_code"));
                tokens(ex);
            }
        } else if (grant.equals("authorization_code")) {
            final Map<String, String> auth = codes.remove(req.getOrDefault("code", ""));
            if (auth == null) {
                error(ex, "invalid_grant", "unknown or used code");
            } else if (!auth.get("redirect_uri").equals(req.get("redirect_uri"))
                    || !auth.get("client_id").equals(req.get("client_id"))) {
                error(ex, "invalid_grant", "redirect_uri or client_id differ from the authorization request");
            } else if (!auth.get("code_challenge").equals(s256(req.getOrDefault("code_verifier", "")))) {
                error(ex, "invalid_grant", "code_verifier does not match the code_challenge");
            } else {
                tokens(ex);
            }
        } else {
            error(ex, "unsupported_grant_type", grant);
        }
    }

    private void tokens(final HttpExchange ex) throws IOException {
        // The response carries only a random opaque access token; an OpenID Connect provider also
        // returns a signed id_token in the code flow, and none is issued here.
        final Map<String, Object> rsp = new LinkedHashMap<>();
        rsp.put("access_token", UUID.randomUUID().toString());
        rsp.put("token_type", "Bearer");
        rsp.put("expires_in", 3600);
        json(ex, 200, rsp);
    }

    private static String s256(final String verifier) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(final String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(final String query) {
        if (query == null || query.isEmpty()) {
            return Map.of();
        }
        final Map<String, String> map = new LinkedHashMap<>();
        for (final String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void error(final HttpExchange ex, final String error, final String description) throws IOException {
        json(ex, 400, Map.of("error", error, "error_description", description));
    }

    private static void json(final HttpExchange ex, final int status, final Map<String, ?> body) throws IOException {
        final String json = body.entrySet().stream()
                .map(e -> quote(e.getKey()) + ":" + (e.getValue() instanceof Number ? e.getValue() : quote(String.valueOf(e.getValue()))))
                .collect(Collectors.joining(",", "{", "}"));
        ex.getResponseHeaders().add("Content-Type", "application/json");
        send(ex, status, json);
    }

    private static String quote(final String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void text(final HttpExchange ex, final int status, final String body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        send(ex, status, body);
    }

    private static void send(final HttpExchange ex, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(final String[] args) throws Exception {
        final OpenIdProvider provider = new OpenIdProvider(Integer.parseInt(args[0]));
        System.out.println("OpenID provider serving issuer " + provider.issuer());
    }
}
