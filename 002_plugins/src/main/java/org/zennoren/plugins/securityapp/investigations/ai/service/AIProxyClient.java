/*
 * Calls a remote AI proxy service whose base URL is injected. Each relative endpoint path is
 * appended to that URL by plain concatenation. Typed requests are serialized with Jackson and
 * POSTed with a bearer token from `SecurityLicenseAuthTokenProvider`, through a retryer. The
 * response body is decoded into a response type, and chosen HTTP status codes become exceptions.
 * `getRequest` returns a raw GET body and `putEmptyRequest` returns a PUT's status code; neither
 * one retries.
 */
package org.zennoren.plugins.securityapp.investigations.ai.service;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.rholder.retry.RetryException;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeException;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsException;
import org.zennoren.plugins.securityapp.investigations.ai.request.InvestigationReportRequest;
import org.zennoren.plugins.securityapp.investigations.ai.response.BedrockResponse;
import org.zennoren.plugins.securityapp.investigations.ai.response.InvestigationReportResponse;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.graylog2.plugin.Version;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AIProxyClient {
    /**
     * Relative path of the deprecated model-invoke endpoint; it has no leading slash, so the base
     * URL supplies the separator.
     */
    private static final String LLAMA3_INVOKE = "dev/llama3/invoke";
    /**
     * Relative path of the investigation report endpoint.
     */
    private static final String INV_REPORT = "investigation_report";
    /**
     * Carries the requesting user's name; `postRequest` adds it only when the name is non-empty.
     */
    private static final String USERNAME_HEADER = "X-Graylog-Username";
    private static final Logger LOG = LoggerFactory.getLogger(AIProxyClient.class);
    private final OkHttpClient httpClient;
    private final String serviceUrl;
    private final ObjectMapper objectMapper;
    private final AIProxyCallsRetryerBuilder aiProxyCallsRetryerBuilder;
    private final SecurityLicenseAuthTokenProvider securityLicenseAuthTokenProvider;
    /**
     * Read once per instance; `putEmptyRequest` sends only major.minor, so a version 6.1.4 sends
     * "6.1".
     */
    private final com.github.zafarkhaja.semver.Version version = Version.CURRENT_CLASSPATH.getVersion();
    private static final MediaType CONTENT_TYPE = MediaType.parse("application/json");

    @Inject
    public AIProxyClient(OkHttpClient httpClient,
                         ObjectMapper objectMapper,
                         AIProxyCallsRetryerBuilder aiProxyCallsRetryerBuilder,
                         SecurityLicenseAuthTokenProvider securityLicenseAuthTokenProvider,
                         @Named("security_app_ai_proxy_url") String serviceUrl) {
        this.objectMapper = objectMapper;
        this.aiProxyCallsRetryerBuilder = aiProxyCallsRetryerBuilder;
        this.securityLicenseAuthTokenProvider = securityLicenseAuthTokenProvider;
        // `newBuilder` keeps the injected client's connection pool and dispatcher but gives this
        // copy 60-second read and connect timeouts without changing the shared client.
        this.httpClient = httpClient.newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)
                .build();
        this.serviceUrl = serviceUrl;
    }

    /**
     * Jackson takes JSON names from the annotated accessors, so `maxGenLength` is written as
     * "max_gen_len" and `topP` as "top_p".
     */
    @Deprecated
    record BedrockRequest(String prompt,
                          Integer maxGenLength,
                          Float temperature,
                          Float topP
    ) {
        @JsonProperty("prompt")
        @Override
        public String prompt() {
            return prompt;
        }

        @JsonProperty("max_gen_len")
        @Override
        public Integer maxGenLength() {
            return maxGenLength;
        }

        @JsonProperty("temperature")
        @Override
        public Float temperature() {
            return temperature;
        }

        @JsonProperty("top_p")
        @Override
        public Float topP() {
            return topP;
        }
    }

    @Deprecated
    Optional<BedrockResponse> request(BedrockRequest bedrockRequest) throws IOException, ExecutionException, RetryException {
        // A serialization failure throws `IOException` to the caller before any network call.
        final byte[] body = objectMapper.writeValueAsBytes(bedrockRequest);
        // Passing null as the username means the username header is never sent. A body that cannot
        // be decoded is logged and becomes an empty Optional instead of an exception.
        return postRequest(LLAMA3_INVOKE, null, body)
                .flatMap(res -> {
                    try {
                        return Optional.of(objectMapper.readValue(res, BedrockResponse.class));
                    } catch (IOException e) {
                        LOG.error("Could not decode response: " + e.getMessage(), e);
                    }
                    return Optional.empty();
                });
    }

    /**
     * Same flow as the deprecated overload, but it sends the username header and decodes an
     * `InvestigationReportResponse`.
     */
    Optional<InvestigationReportResponse> request(InvestigationReportRequest invRepRequest, String username) throws IOException, ExecutionException, RetryException {
        final byte[] body = objectMapper.writeValueAsBytes(invRepRequest);
        return postRequest(INV_REPORT, username, body)
                .flatMap(res -> {
                    try {
                        return Optional.of(objectMapper.readValue(res, InvestigationReportResponse.class));
                    } catch (IOException e) {
                        LOG.error("Could not decode response: " + e.getMessage(), e);
                    }
                    return Optional.empty();
                });
    }

    String getRequest(String url, String errorMsg) throws IOException {
        // A single attempt with no retryer; `url` is relative to `serviceUrl`.
        Request request = new Request.Builder()
                .url(serviceUrl +url)
                .addHeader("Authorization", "Bearer " + securityLicenseAuthTokenProvider.getAuthToken())
                .addHeader("accept", "application/json")
                .get()
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // 401 is checked before the body, so an invalid license is reported even when a body
            // is present.
            if (response.code() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new PermissionException("Your License is not valid.");
            }
            // A missing body becomes `NotFoundException` with the caller's message, whatever the
            // status.
            if (response.body() == null) {
                throw new NotFoundException(errorMsg);
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                // For 429, the proxy's body text becomes the exception message.
                throw new TooManyRequestsException(response.body().string());
            }
            // No other status is checked, so for example a 500 returns its body text like a
            // success.
            return response.body().string();
        }
    }

    public int putEmptyRequest(String url) throws IOException{
        // The status code is returned as it is, and the caller decides what it means. The empty
        // byte array gives OkHttp the body that PUT requires.
        Request request = new Request.Builder()
                .url(serviceUrl +url)
                .addHeader("Authorization", "Bearer " + securityLicenseAuthTokenProvider.getAuthToken())
                .addHeader("accept", "application/json")
                .addHeader("X-Graylog-Server-Version", version.majorVersion() + "." + version.minorVersion())
                .put(RequestBody.create(new byte[0]))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            return response.code();
        }
    }

    private Optional<String> postRequest(String url, String username, byte[] body) throws IOException, ExecutionException, RetryException {
        // The token is fetched first, so a missing security license throws
        // `NotAuthorizedException` before any request is built.
        final String authToken = securityLicenseAuthTokenProvider.getAuthToken();
        Request.Builder requestBuilder = new Request.Builder()
                .url(serviceUrl + url)
                .addHeader("Authorization", "Bearer " + authToken)
                .addHeader("Accept", "application/json")
                .post(RequestBody.create(body, CONTENT_TYPE));

        // Null and empty names are both left out, so the header is never sent blank.
        if (username != null && !username.isEmpty()) {
            requestBuilder = requestBuilder.addHeader(USERNAME_HEADER, username);
        }

        Request request = requestBuilder.build();
        // The retryer wraps only the network call, so the status checks below see only the final
        // attempt. Try-with-resources then closes that response.
        try (Response response = aiProxyCallsRetryerBuilder.buildRetryer().call(() -> httpClient.newCall(request).execute())) {
            // Status mapping: 401 means an invalid license and 403 means terms not accepted. For
            // 429 and 413 the body text becomes the message, and 422 means too few logs in the
            // investigation.
            if (response.code() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode()) {
                throw new PermissionException("Your License is not valid.");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()) {
                throw new PermissionException("Terms and conditions have not been accepted");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.TOO_MANY_REQUESTS.getStatusCode()) {
                throw new TooManyRequestsException(response.body() != null ? response.body().string() : "");
            }
            if (response.code() == jakarta.ws.rs.core.Response.Status.REQUEST_ENTITY_TOO_LARGE.getStatusCode()) {
                throw new RequestEntityTooLargeException(response.body() != null ? response.body().string() : "");
            }
            if (response.code() == 422) {
                throw new BadRequestException("Unprocessable content of the request, investigation does not contain sufficient number of logs.");
            }
            // The body is read fully into a String here, while the response is still open; no body
            // gives an empty Optional.
            return response.body() != null ? Optional.of(response.body().string()) : Optional.empty();
        }
    }
}
