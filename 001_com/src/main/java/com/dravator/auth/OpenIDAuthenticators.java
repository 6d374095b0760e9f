/*
 * Implements two OpenID Connect login flows for a JDBC client: the device authorization grant and
 * the authorization code grant with PKCE. Both flows start from the issuer's discovery document,
 * which getDiscoveryDocument fetches. The device flow posts to the device endpoint, hands back the
 * user code and verification URIs, and waits to poll the token endpoint until the caller asks for
 * the token. The PKCE flow builds an authorization URL whose state is a fresh UUID and stores a
 * future under that UUID in a map it shares with an embedded Grizzly/Jersey server; the callback
 * resource removes and completes that future, which starts the code-for-token exchange. The server
 * must be started before the user agent is redirected, and closed afterwards.
 */
package com.dravator.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dravator.jdbc.JDBCDriver;
import com.dravator.jdbc.proto.ClientWireProtocol;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Configuration;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.text.CaseUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustAllStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.glassfish.grizzly.Grizzly;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

public class OpenIDAuthenticators
{
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Appended to the issuer string exactly as it is, with no slash handling; an issuer X gives X
     * followed by this path.
     */
    public static final String DISCOVERY_DOCUMENT_PATH = "/.well-known/openid-configuration";

    public static final int DEFAULT_CODE_CALLBACK_PORT = 7050;

    public static final String OAUTH_DEVICE_GRANT = "oauthDeviceGrant";
    public static final String OAUTH_PKCE = "oauthPKCE";

    /**
     * Enum representing the supported OAuth flows
     */
    public enum OAuthFlow {
        AUTHORIZATION_CODE,
        DEVICE_GRANT;

        /**
         * Camel-case form of the constant name, computed once when the enum is initialised.
         */
        private final String key;

        private OAuthFlow() {
            // The first letter stays lower case and '_' is the word separator, so
            // AUTHORIZATION_CODE becomes "authorizationCode" and DEVICE_GRANT becomes
            // "deviceGrant".
            this.key = CaseUtils.toCamelCase(this.name(), false, '_');
        }

        /**
         * The camel-case name of the enum constant
         * 
         * @return The camel-case name of the enum constant
         */
        public String key() {
            return key;
        }
    }

    /**
     * Token wrapping an OAuth token response
     */
    public static class OAuthToken implements Token {
        /**
         * The raw token endpoint response; for the PKCE flow it also carries the code_verifier
         * property added during the exchange.
         */
        private final JsonObject tokenResponse;

        public OAuthToken(final JsonObject tokenResponse) {
            this.tokenResponse = tokenResponse;
        }

        /**
         * Fixed label that names the kind of token; it does not depend on the response contents.
         */
        public String getTokenHint() {
            return "oauth_tokens";
        }

        public String getToken() throws AuthException {
            try {
                // Serialises the whole response object, not just the access token, and encodes it
                // as base64url with '=' padding kept, unlike the PKCE values, which drop padding.
                return Base64.getUrlEncoder().encodeToString(GSON.toJson(tokenResponse).getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AuthException("Could not encode token", e);
            }
        }

        /**
         * The full JSON response to the successful token request
         */
        public JsonObject getTokenResponse() {
            return tokenResponse;
        }
    }

    /**
     * Holder for the pending PKCE requests; an instance is put into the Jersey configuration so
     * that the callback resource and the client reach the same map.
     */
    private static class AuthorizationCodeCallbacks {
        /**
         * Keyed by the UUID sent as the OAuth state. It is filled by create and emptied by the
         * callback on the server's worker thread, which is why it must be a concurrent map.
         */
        final Map<UUID, CompletableFuture<String>> requests = new ConcurrentHashMap<>();
    }

    private static class PKCE {
        static final SecureRandom RAND = new SecureRandom();

        /**
         * 32 random bytes give 256 bits, which come out as a 43-character base64url string without
         * padding (32 * 8 / 6 rounded up).
         */
        static String generateCodeVerifier() throws UnsupportedEncodingException {
            final byte[] codeVerifier = new byte[32];
            RAND.nextBytes(codeVerifier);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(codeVerifier);
        }

        /**
         * Hashes the ASCII bytes of the verifier with SHA-256 and base64url-encodes the 32-byte
         * digest without padding, which is again 43 characters; create pairs this value with the
         * method name S256.
         */
        static String generateCodeChallange(final String codeVerifier)
                throws UnsupportedEncodingException, NoSuchAlgorithmException {
            final byte[] bytes = codeVerifier.getBytes("US-ASCII");
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes, 0, bytes.length);
            final byte[] digest = messageDigest.digest();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        }
    }

    /**
     * Function that when invoked polls the token endpoint and returns the token
     * on success. Blocks, polling the token endpoint until `timeout` milliseconds
     * have elapsed.
     */
    public static interface TokenPoller<T extends Token> {
        /**
         * 
         * @param timeout the number of milliseconds to poll the token endpoint before
         *                aborting
         * @return the token
         * @throws AuthException
         * @throws KeyManagementException
         * @throws IOException
         * @throws NoSuchAlgorithmException
         * @throws KeyStoreException
         * @throws InterruptedException
         * @throws TimeoutException
         */
        public T apply(final long timeout) throws AuthException, KeyManagementException, IOException,
                NoSuchAlgorithmException, KeyStoreException, InterruptedException, TimeoutException;
    }

    /**
     * Result of an OAuth device authorization request
     */
    public static class DeviceAuthorizationGrant<T extends Token> {
        private final String verificationUriComplete;
        private final String userCode;
        private final String verificationUri;
        /**
         * Deferred poll that captures the device code and polling interval; no token request is
         * made until getToken is called.
         */
        private final TokenPoller<T> getToken;

        /**
         * 
         * @param verificationUriComplete a verification URI that includes the
         *                                "User Code" (or other information with the
         *                                same function as the "User Code", which is
         *                                designed for non-textual transmission)
         * @param verificationUri         the end user verification URI on the
         *                                authorization server. The URI should be
         *                                short and easy to remember as end users
         *                                will be asked to manually type it into
         *                                their user-agent
         * @param userCode                a short code that the user will need to
         *                                enter in order to approve the request
         * @param getToken                a callback used to retrieve the token once
         *                                the user has authorized the request
         */
        public DeviceAuthorizationGrant(final String verificationUriComplete, final String verificationUri,
                final String userCode, final TokenPoller<T> getToken) {
            this.verificationUriComplete = verificationUriComplete;
            this.verificationUri = verificationUri;
            this.userCode = userCode;
            this.getToken = getToken;
        }

        /**
         * 
         * @return the user code
         */
        public String getUserCode() {
            return userCode;
        }

        /**
         * 
         * @return the verification URI
         */
        public String getVerificationURI() {
            return verificationUri;
        }

        /**
         * 
         * @return the complete verification URI
         */
        public String getVerificationURIComplete() {
            return verificationUriComplete;
        }

        /**
         * 
         * @param timeoutMillis the number of milliseconds to poll the authorization
         *                      server waiting for a response
         * @return the token
         * @throws AuthException
         * @throws KeyManagementException
         * @throws IOException
         * @throws NoSuchAlgorithmException
         * @throws KeyStoreException
         * @throws InterruptedException
         * @throws TimeoutException
         */
        public T getToken(final long timeoutMillis) throws AuthException, KeyManagementException, IOException,
                NoSuchAlgorithmException, KeyStoreException, InterruptedException, TimeoutException {
            // Blocks the calling thread for as long as the poll runs, up to roughly timeoutMillis.
            return getToken.apply(timeoutMillis);
        }
    }

    /**
     * Contains methods for initializing an OAuth device authorization grant
     */
    public static class DeviceAuthorizationGrantClient {
        /**
         * Private constructor; the class is only used through its static create method.
         */
        private DeviceAuthorizationGrantClient() {
        }

        /**
         * Create a "DeviceAuthorizationGrant" that can be used to authenticate the user
         * via an OIDC authorization server.
         * 
         * @param authenticator
         * @return
         * @throws IOException
         * @throws KeyManagementException
         * @throws NoSuchAlgorithmException
         * @throws KeyStoreException
         */
        public static DeviceAuthorizationGrant<OAuthToken> create(final ClientWireProtocol.OpenIDAuthenticator authenticator)
                throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
            // One network round trip to the issuer; a document without
            // device_authorization_endpoint makes the next line throw a NullPointerException.
            final JsonObject discoveryDocument = getDiscoveryDocument(authenticator.getIssuer());
            final String authEndpoint = discoveryDocument.get("device_authorization_endpoint").getAsString();
            final HttpPost req = new HttpPost(authEndpoint);
            req.addHeader("Accept", "application/json");
            req.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // Scopes are joined with single spaces, and the form entity below URL-encodes the
            // result.
            final String scope = authenticator.getScopeList().stream().collect(Collectors.joining(" "));
            final List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("client_id", authenticator.getClientId()));
            params.add(new BasicNameValuePair("scope", scope));
            req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            try (CloseableHttpClient client = createHTTPClient(authEndpoint);
                    CloseableHttpResponse response = client.execute(req)) {
                final HttpEntity entity = response.getEntity();
                final String content = EntityUtils.toString(entity);
                // The HTTP status is not examined; success or failure is decided only from the
                // JSON body, and a body that is not a JSON object throws from Gson.
                JsonObject rsp = JsonParser.parseString(content).getAsJsonObject();

                /* attempt to unpack the error message from the response */
                if (rsp.has("error")) {
                    // For example, {"error":"invalid_client"} with no description becomes
                    // IOException "invalid_client: Something went wrong."
                    throw new IOException(String.format("%s: %s", rsp.get("error").getAsString(),
                            rsp.has("error_description") ? rsp.get("error_description").getAsString()
                                    : "Something went wrong."));
                }

                // The discovery document is passed on so that the later poll reuses its
                // token_endpoint without fetching it again.
                return handleDeviceCodeResponse(authenticator, discoveryDocument, rsp);
            }
        }

        private static DeviceAuthorizationGrant<OAuthToken> handleDeviceCodeResponse(
                final ClientWireProtocol.OpenIDAuthenticator authenticator,
                final JsonObject discoveryDocument,
                final JsonObject rsp) {
            // device_code, user_code and verification_uri are required; if any of them is absent,
            // rsp.get returns null and getAsString throws a NullPointerException.
            final String deviceCode = rsp.get("device_code").getAsString();
            final String userCode = rsp.get("user_code").getAsString();
            final String verificationUri = rsp.get("verification_uri").getAsString();
            // The literal "n/a" is what callers see when the server omits the complete URI, so
            // they cannot tell an absent value from a real one without checking that string.
            final String verificationUriComplete = rsp.has("verification_uri_complete")
                    ? rsp.get("verification_uri_complete").getAsString()
                    : "n/a";
            // The interval is in seconds and defaults to 5 when the response does not supply one.
            final int interval = rsp.has("interval") ? rsp.get("interval").getAsInt() : 5;

            return new DeviceAuthorizationGrant<OAuthToken>(verificationUriComplete, verificationUri, userCode,
                    (timeoutMillis) -> {
                        try {
                            // Checked failures from polling are wrapped in AuthException, so
                            // callers of getToken see the cause inside AuthException rather than
                            // the raw exception types.
                            return pollTokenEndpoint(authenticator, discoveryDocument, deviceCode, interval,
                                                    timeoutMillis);
                        } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException | IOException
                                | InterruptedException | TimeoutException e) {
                            throw new AuthException("Failed to retrieve token", e);
                        }
                    });
        }

        private static OAuthToken pollTokenEndpoint(final ClientWireProtocol.OpenIDAuthenticator authenticator,
                final JsonObject discoveryDocument,
                final String deviceCode,
                final int initialInterval,
                final long timeoutMillis)
                throws KeyManagementException, MalformedURLException, NoSuchAlgorithmException, KeyStoreException,
                IOException, InterruptedException, TimeoutException {
            // Time is measured from the first call, so each getToken call starts a fresh timeout
            // window.
            final long startTime = System.currentTimeMillis();
            // Mutable copy, because a slow_down response raises the interval for every later wait.
            int interval = initialInterval;
            final String tokenEndpoint = discoveryDocument.get("token_endpoint").getAsString();
            // One client is reused for every poll attempt and closed when the method returns or
            // throws.
            try (CloseableHttpClient client = createHTTPClient(tokenEndpoint)) {
                // Elapsed time is checked only before each request, so the last sleep can carry
                // the total wait past timeoutMillis by up to one interval plus the request time.
                while (System.currentTimeMillis() - startTime < timeoutMillis) {
                    // A fresh POST is built on each pass with the same client_id and device_code.
                    final HttpPost tokenReq = new HttpPost(tokenEndpoint);
                    tokenReq.addHeader("Accept", "application/json");
                    tokenReq.addHeader("Content-Type", "application/x-www-form-urlencoded");
                    final List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("client_id", authenticator.getClientId()));
                    params.add(new BasicNameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"));
                    params.add(new BasicNameValuePair("device_code", deviceCode));
                    tokenReq.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                    try (CloseableHttpResponse response = client.execute(tokenReq)) {
                        final HttpEntity tokenRspEntity = response.getEntity();
                        final String tokenRspContent = EntityUtils.toString(tokenRspEntity);
                        final JsonObject tokenRsp = JsonParser.parseString(tokenRspContent).getAsJsonObject();

                        // Any response that has access_token counts as success, even if it also
                        // has an error field.
                        if (tokenRsp.has("access_token")) {
                            return new OAuthToken(tokenRsp);
                        }

                        if (tokenRsp.has("error")) {
                            final String error = tokenRsp.get("error").getAsString();
                            // The user has not approved the request yet; wait the current interval
                            // and ask again.
                            if (error.equals("authorization_pending")) {
                                Thread.sleep(interval * 1000);
                                continue;
                            }

                            if (error.equals("slow_down")) {
                                // Each slow_down adds 5 seconds to the interval, so an interval of
                                // 5 becomes 10 and then 15, and it never goes back down.
                                interval = interval + 5;
                                Thread.sleep(interval * 1000);
                                continue;
                            }
                        }

                        // Any other error, or a body with neither a token nor an error, ends
                        // polling at once; with no error field the message starts with
                        // "general_error".
                        throw new IOException(String.format("%s: %s",
                                tokenRsp.has("error") ? tokenRsp.get("error").getAsString() : "general_error",
                                tokenRsp.has("error_description") ? tokenRsp.get("error_description").getAsString()
                                        : "Something went wrong."));
                    }
                }
            }

            // Integer division truncates, so a timeout of 90500 ms is reported as 90 seconds.
            throw new TimeoutException(String.format("The device authorization request timed out after %d seconds",
                    timeoutMillis / 1000));
        }
    }

    /**
     * Create instances of "AuthorizationCodeWithPKCE" - an operation that fetches
     * an authorization code from an OIDC authorization server and trades that code
     * for a token.
     */
    public static class AuthorizationCodeWithPKCEClient implements Closeable {
        /**
         * One selector thread and one worker thread, so callbacks are handled one after another.
         */
        private static final int NUM_THREADS = 1;

        /**
         * Owned by this client and shared with the server through the resource configuration; each
         * create call adds one entry to it.
         */
        private final AuthorizationCodeCallbacks authorizationCodeCallbacks;
        private final HttpServer server;
        private final URI uri;
        private final String host;
        private final int port;
        private final boolean debugMode;

        /**
         * Builds but does not start the server; start must be called before any user agent is sent
         * to the authorization URL, or the redirect will find nothing listening.
         */
        public AuthorizationCodeWithPKCEClient(final String host, final int port, final boolean debugMode) {
            this.host = host;
            this.port = port;
            this.debugMode = debugMode;
            this.authorizationCodeCallbacks = new AuthorizationCodeCallbacks();
            final ResourceConfig rc = createResourceConfig(authorizationCodeCallbacks);
            // The URI has no path, so the resource path alone decides where the callback lives.
            this.uri = UriBuilder.newInstance().scheme("http").host(host).port(port).build();
            LOGGER.info(() -> String.format("Binding OIDC server to %s", uri));
            // The false argument leaves the server stopped; the transport can only be reconfigured
            // before it starts.
            this.server = GrizzlyHttpServerFactory.createHttpServer(uri, rc, false);
            // "grizzly" is the listener name that the Jersey factory registers by default, which
            // is why it is looked up by that name.
            final TCPNIOTransport transport = server.getListener("grizzly").getTransport();
            transport.setSelectorRunnersCount(NUM_THREADS);
            transport.setWorkerThreadPoolConfig(
                    ThreadPoolConfig.defaultConfig().setCorePoolSize(NUM_THREADS).setMaxPoolSize(NUM_THREADS));
        }

        static ResourceConfig createResourceConfig(final AuthorizationCodeCallbacks authorizationCodeCallbacks) {
            final ClassLoader cl = OpenIDAuthenticators.class.getClassLoader();
            // Package scanning of com.dravator.auth finds AuthorizationCodeCallbackResource. The
            // property name must match the lookup in getAuthorizationCodeCallback. WADL generation
            // is turned off.
            return new ResourceConfig().setClassLoader(cl).packages(true, cl, "com.dravator.auth")
                    .property("authorizationCodeCallbacks", authorizationCodeCallbacks)
                    .property("jersey.config.server.wadl.disableWadl", true);
        }

        /**
         * Aligns logging first so that messages from binding the listener follow the JDBC driver's
         * configuration.
         */
        public void start() throws IOException {
            JDBCDriver.copyJDBCLoggingConfig(Grizzly.logger(NetworkListener.class), Optional.of(Level.INFO));
            JDBCDriver.copyJDBCLoggingConfig(Grizzly.logger(HttpServer.class), Optional.of(Level.INFO));
            // Only loggers that already exist at this moment are covered; glassfish loggers
            // created after this call keep their own settings.
            final Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();
            // The Enumeration is wrapped in an Iterator so that it can be streamed; it is read
            // once and in order.
            StreamSupport
                .stream(Spliterators.spliteratorUnknownSize(new Iterator<String>() {
                    @Override
                    public String next() {
                        return loggerNames.nextElement();
                    }
                    @Override
                    public boolean hasNext() {
                        return loggerNames.hasMoreElements();
                    }
                }, Spliterator.ORDERED), false)
                .filter(name -> name.contains("glassfish"))
                .map(Logger::getLogger)
                .forEach(logger -> JDBCDriver.copyJDBCLoggingConfig(logger, Optional.of(Level.INFO)));
            server.start();
        }

        @Override
        public void close() {
            try {
                // Waits up to 10 seconds for a graceful shutdown; a failure or timeout is only
                // logged, so close never throws.
                server.shutdown().get(10, TimeUnit.SECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                LOGGER.warning("Error shutting response server down: " + e.getMessage());
            }
        }

        /**
         * Pairs the URL the user must open with the future that completes once the callback
         * arrives and the code has been exchanged.
         */
        public static class AuthorizationCodeGrant<T extends Token> {
            private final String authorizationURL;
            private final CompletableFuture<T> tokenFuture;

            public AuthorizationCodeGrant(final String authorizationURL, final CompletableFuture<T> tokenFuture) {
                this.authorizationURL = authorizationURL;
                this.tokenFuture = tokenFuture;
            }

            public String getURL() {
                return authorizationURL;
            }

            /**
             * The future fails with the callback's IOException, or with a CompletionException from
             * the exchange; it never completes if no callback with the matching state arrives.
             */
            public CompletableFuture<T> getToken() {
                return tokenFuture;
            }
        }

        public AuthorizationCodeGrant<OAuthToken> create(final ClientWireProtocol.OpenIDAuthenticator authenticator)
                throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
            // Same as the two-argument form with no extra query parameters.
            return create(authenticator, Collections.emptyMap());
        }

        public AuthorizationCodeGrant<OAuthToken> create(
            final ClientWireProtocol.OpenIDAuthenticator authenticator,
            final Map<String, String> additionalParameters)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException {
            // The verifier stays in this method and in the closure below; only its hash goes into
            // the URL, and the verifier itself is sent later in the token request.
            final String codeVerifier = PKCE.generateCodeVerifier();
            final String codeChallange = PKCE.generateCodeChallange(codeVerifier);
            final JsonObject discoveryDocument = getDiscoveryDocument(authenticator.getIssuer());
            final String authEndpoint = discoveryDocument.get("authorization_endpoint").getAsString();
            // Must match the path handled by AuthorizationCodeCallbackResource and, in practice,
            // the redirect URI registered with the provider, since the token request repeats it.
            final String redirectUri = String.format("http://%s:%d/%s", host, port,
                    AuthorizationCodeCallbackResource.CODE_CALLBACK_ENDPOINT);
            // A random UUID used as the state value, so each call gets its own map entry and the
            // callback can find the matching future.
            final UUID requestId = UUID.randomUUID();
            // URLEncoder turns spaces into '+', so the scopes ["openid", "profile"] become
            // "openid+profile".
            String scope = URLEncoder.encode(authenticator.getScopeList().stream().collect(Collectors.joining(" ")), "UTF-8");
            final StringBuilder urlBuilder = new StringBuilder()
                    .append(authEndpoint)
                    .append("?client_id=")
                    .append(authenticator.getClientId())
                    .append("&response_mode=query")
                    .append("&response_type=code")
                    .append("&redirect_uri=")
                    .append(redirectUri)
                    .append("&state=")
                    .append(requestId.toString())
                    .append("&scope=")
                    .append(scope)
                    .append("&code_challenge=")
                    .append(codeChallange)
                    .append("&code_challenge_method=")
                    .append("S256")
                    .append("&consent=prompt");
            
            // Extra parameters are appended as given after the fixed ones, in the map's own
            // iteration order.
            additionalParameters.forEach((k, v) -> {
                urlBuilder.append("&").append(k).append("=").append(v);
            });

            final String url = urlBuilder.toString();
            // The future is registered before the URL is returned, so a callback that arrives
            // quickly still finds its entry. Because thenApply is attached before completion, the
            // exchange runs on the server thread that calls complete, before the success page is
            // sent.
            return new AuthorizationCodeGrant<>(url,
                authorizationCodeCallbacks.requests
                    .computeIfAbsent(requestId, ign -> new CompletableFuture<>())
                    .thenApply(authorizationCode -> exchangeAuthorizationCode(authenticator, codeVerifier,
                            discoveryDocument, redirectUri, url, authorizationCode, debugMode)));
        }

        @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exception is re-thrown in completion stage")
        private static OAuthToken exchangeAuthorizationCode(final ClientWireProtocol.OpenIDAuthenticator authenticator,
                final String codeVerifier, final JsonObject discoveryDocument, final String redirectUri,
                final String url, final String authorizationCode, final boolean debugMode)
                throws CompletionException {
            // Every failure, checked or not, is wrapped in CompletionException so that it surfaces
            // through the returned future.
            try {
                final String tokenEndpoint = discoveryDocument.get("token_endpoint").getAsString();
                final HttpPost req = new HttpPost(tokenEndpoint);
                final List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("grant_type", "authorization_code"));
                params.add(new BasicNameValuePair("redirect_uri", redirectUri));
                params.add(new BasicNameValuePair("client_id", authenticator.getClientId()));
                params.add(new BasicNameValuePair("code", authorizationCode));
                params.add(new BasicNameValuePair("code_verifier", codeVerifier));
                req.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                if (debugMode) {
                    LOGGER.info("Exchanging authorization code: " + tokenEndpoint);
                }
                try (CloseableHttpClient client = createHTTPClient(url); CloseableHttpResponse response = client.execute(req)) {
                    final HttpEntity entity = response.getEntity();
                    final String content = EntityUtils.toString(entity);
                    final JsonObject rsp = JsonParser.parseString(content).getAsJsonObject();
                    if (debugMode) {
                        // only the field names are logged so that tokens stay out of the log
                        LOGGER.info("Got response with fields: " + rsp.keySet());
                    }
                    // A response without access_token is treated as an error regardless of HTTP
                    // status; for example, {"error":"invalid_grant"} gives "invalid_grant:
                    // Something went wrong."
                    if (!rsp.has("access_token")) {
                        throw new IOException(String.format("%s: %s",
                                rsp.has("error") ? rsp.get("error").getAsString() : "general_error",
                                rsp.has("error_description") ? rsp.get("error_description").getAsString()
                                        : "Something went wrong."));
                    }
                    // The verifier is added to the stored response, so it becomes part of the
                    // value that OAuthToken.getToken encodes.
                    rsp.addProperty("code_verifier", codeVerifier);

                    return new OAuthToken(rsp);
                }
            } catch (final Exception e) {
                throw new CompletionException(e);
            }
        }
    }

    /**
     * {@link AuthorizationCodeCallbackResource#handleCodeCallback(String, String, String, String)
     * handleCodeCallback(String code, String state, String error, String
     * error_description)} is the redirect destination for a user agent making
     * authorization code flow requests.
     */
    @Path("")
    public static class AuthorizationCodeCallbackResource {
        public static final String CODE_CALLBACK_ENDPOINT = "dravator/oauth2/v1/callback";

        /**
         * Injected by Jersey and used only to find the shared callback map stored under
         * "authorizationCodeCallbacks".
         */
        @Context
        private Configuration config;

        /**
         * Handle callbacks from the authorization server. After successful
         * authentication the authorization server will redirect to this endpoint
         * with 'code' and 'state' parameters. The 'code' parameter is a short-lived
         * code that must be exchanged with the authorization server for a token. The
         * state parameter is the UUID identifying the pending request.
         * 
         * @param code
         * @param state
         * @param error
         * @param errorDescription
         * @return
         */
        @GET
        @Path("dravator/oauth2/v1/callback")
        @Produces(MediaType.TEXT_HTML)
        public Response handleCodeCallback(@DefaultValue("") @QueryParam("code") final String code,
                @DefaultValue("") @QueryParam("state") final String state,
                @DefaultValue("internal_client_error") @QueryParam("error") final String error,
                @DefaultValue("Something went wrong") @QueryParam("error_description") final String errorDescription) {
            // Checks are done in order: missing state, malformed state and unknown state all
            // return 400 before the code is examined, and none of them touches a pending future.
            if (state.isEmpty()) {
                Map<String, Object> details = new HashMap<>();
                details.put("error", "invalid_request");
                details.put("error_description", "'state' parameter missing from authorization response");

                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(LandingPages.errorHTML(details)).build();
            }

            UUID requestId = null;

            try {
                // A state that is not a valid UUID also gets the "unknown request id" description.
                requestId = UUID.fromString(state);
            } catch (IllegalArgumentException e) {
                Map<String, Object> details = new HashMap<>();
                details.put("error", "invalid_request");
                details.put("error_description", "unknown request id in authorization response");
                details.put("state", state);
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(LandingPages.errorHTML(details)).build();
            }

            // The lookup removes the entry, so a second callback with the same state is answered
            // as unknown.
            final CompletableFuture<String> codeFuture = getAuthorizationCodeCallback(requestId);
            if (codeFuture == null) {
                Map<String, Object> details = new HashMap<>();
                details.put("error", "invalid_request");
                details.put("error_description", "unknown request id in authorization response");
                details.put("state", state);
                return Response.status(HttpStatus.SC_BAD_REQUEST).entity(LandingPages.errorHTML(details)).build();
            }

            // A non-empty code wins even if error parameters are also present; the exchange runs
            // while this request is still open.
            if (!code.isEmpty()) {
                codeFuture.complete(code);
                return Response.status(HttpStatus.SC_OK)
                        .entity(LandingPages.successHTML("Successfully authenticated with OpenID Provider")).build();
            } else {
                // this is an error response
                Map<String, Object> details = new HashMap<>();
                // If the provider sent neither code nor error, the defaults give
                // "internal_client_error: Something went wrong".
                details.put("error", error);
                details.put("error_description", errorDescription);
                details.put("state", state);
                // Fails the future, so the grant's token future fails with this IOException and no
                // exchange is attempted.
                codeFuture.completeExceptionally(new IOException(String.format("%s: %s", error, errorDescription)));
                return Response.status(HttpStatus.SC_INTERNAL_SERVER_ERROR).encoding("UTF-8")
                        .entity(LandingPages.errorHTML(details)).build();
            }
        }

        private final CompletableFuture<String> getAuthorizationCodeCallback(final UUID requestId) {
            // The property is set by createResourceConfig; without it the request fails with a
            // RuntimeException instead of a landing page.
            final Object authorizationCodeCallbacks = config.getProperty("authorizationCodeCallbacks");
            if (authorizationCodeCallbacks == null || !(authorizationCodeCallbacks instanceof AuthorizationCodeCallbacks)) {
                throw new RuntimeException("authorizationCodeCallbacks not found in config");
            }

            // Removes and returns the entry in one step, or returns null for an unknown UUID.
            return ((AuthorizationCodeCallbacks) authorizationCodeCallbacks).requests.remove(requestId);
        }
    }

    @SuppressFBWarnings(value = "HTTP_PARAMETER_POLLUTION", justification = "Concatenated input is provided by an Dravator database")
    public static JsonObject getDiscoveryDocument(final String issuer)
            throws IOException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        // Each call builds and closes its own client; there is no caching, so every flow start
        // fetches the document again.
        try (final CloseableHttpClient client = createHTTPClient(issuer)) {
            final String discoveryDocumentUrl = String.format("%s%s", issuer, DISCOVERY_DOCUMENT_PATH);
            final HttpGet req = new HttpGet(discoveryDocumentUrl);
            try (CloseableHttpResponse response = client.execute(req)) {
                final HttpEntity entity = response.getEntity();
                final String content = EntityUtils.toString(entity);
                // The HTTP status is not checked, and a body that is not a JSON object throws from
                // Gson instead of returning.
                return JsonParser.parseString(content).getAsJsonObject();
            }

        }
    }

    /**
     * Create an HTTP client for the given URL. For local hosts the client accepts
     * any SSL certificate.
     * 
     * @param url The URL used to configure the client
     * @return A CloseableHTTPClient
     * @throws MalformedURLException
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     */
    protected static CloseableHttpClient createHTTPClient(final String url)
            throws MalformedURLException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException {

        // Throws MalformedURLException for a string without a known protocol, before any client is
        // built.
        final URL parsed = new URL(url);
        // This is an exact string match, so hosts such as "LOCALHOST" or an IPv6 loopback address
        // take the default branch.
        if (!parsed.getHost().equals("127.0.0.1") && !parsed.getHost().equals("localhost")) {
            LOGGER.info("Creating HTTPS client, host: " + parsed.getHost());
            // Default client: standard cookie handling and the library's normal certificate and
            // hostname checks.
            return HttpClients.custom()
                    .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build())
                    .build();
        }

        LOGGER.warning(String.format("Creating insecure HTTPS client, thread: %s, host: %s",
                Thread.currentThread().getName(), parsed.getHost()));
        // Loads a trust strategy that accepts any certificate chain and turns off hostname
        // verification, with the same cookie setting as the default branch.
        return HttpClients.custom()
                .setSSLSocketFactory(
                        new SSLConnectionSocketFactory(new SSLContextBuilder().loadTrustMaterial(null, new TrustAllStrategy()).build()))
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()).build();
    }
}
