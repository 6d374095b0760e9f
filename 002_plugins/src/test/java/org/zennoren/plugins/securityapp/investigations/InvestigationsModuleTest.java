/*
 * Checks how the investigations module binds its parts depending on the investigation summary
 * feature flag. Each test starts and closes its own host. Without the flag, the priority resource
 * is registered but the AI config resource is not, and the summary service cannot be resolved.
 * With the flag, priorities are created, reordered, made default, listed and deleted over real
 * HTTP calls to the host's API, and the AI config endpoint answers 402.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.ConfigurationException;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Properties;
import java.util.Set;

import org.graylog2.plugin.rest.PluginRestResource;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIConfigResource;
import org.zennoren.plugins.securityapp.investigations.ai.service.AIProxyClient;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryService;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResource;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InvestigationsModuleTest {
    /**
     * One HTTP/1.1 client is shared by all requests; it holds no per-host state.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The registered REST resource classes are a multibound generic set, so they are looked up
     * through a TypeLiteral key.
     */
    private static Set<Class<? extends PluginRestResource>> resources(HostStart host) {
        return host.injector().getInstance(Key.get(new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}));
    }

    /**
     * Every request sends a JSON content type; a null body becomes an empty body, as the GET,
     * DELETE and default PUT calls need.
     */
    private static HttpResponse<String> call(HostStart host, String method, String path, String body) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(host.apiUri() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // Integer division keeps only the status class: 201/100 and 204/100 both give 2; on
        // failure the response body is shown.
        assertEquals(2, response.statusCode() / 100, response.body());
        return JSON.readTree(response.body());
    }

    @Test
    void withoutTheFlagTheAiPartsAreNotBound() throws Exception {
        try (HostStart host = HostStart.start(new Properties())) {
            assertTrue(resources(host).contains(PriorityResource.class));
            assertFalse(resources(host).contains(AIConfigResource.class));
            // With no binding for the summary service, the injector throws rather than building
            // one on the fly.
            assertThrows(ConfigurationException.class, () -> host.injector().getInstance(InvestigationSummaryService.class));
        }
    }

    @Test
    void withTheFlagPrioritiesAreServedAndAiSettingsRefusedWithoutLicence() throws Exception {
        final Properties settings = new Properties();
        // The flag is read from the "feature_flag." prefix plus the module's flag name.
        settings.setProperty("feature_flag." + InvestigationsModule.FEATURE_FLAG_INVESTIGATION_SUMMARY, "on");
        try (HostStart host = HostStart.start(settings)) {
            assertTrue(resources(host).contains(AIConfigResource.class));
            // With the flag on, the proxy client can be built.
            host.injector().getInstance(AIProxyClient.class);

            final String high = json(call(host, "POST", "/investigations/priorities", "{\"text\":\"High\"}")).get("id").asText();
            final String low = json(call(host, "POST", "/investigations/priorities", "{\"text\":\"Low\"}")).get("id").asText();
            // The reorder gives High priority 2 and Low priority 1 and returns 204 with no body,
            // so the status is checked directly instead of through json.
            assertEquals(204, call(host, "PUT", "/investigations/priorities", "{\"priorities\":[{\"id\":\"" + high
                    + "\",\"priority\":2,\"text\":\"High\"},{\"id\":\"" + low + "\",\"priority\":1,\"text\":\"Low\"}]}").statusCode());
            // Makes High the default; the response is only checked for a 2xx status.
            json(call(host, "PUT", "/investigations/priorities/" + high + "/default", null));

            // Sorting by priority, descending, puts High (2) first, and only High is marked
            // default.
            JsonNode list = json(call(host, "GET", "/investigations/priorities?sort=priority&direction=desc", null)).get("priorities");
            assertEquals("High", list.get(0).get("text").asText());
            assertEquals(2, list.get(0).get("priority").asInt());
            assertTrue(list.get(0).get("is_default").asBoolean());
            assertFalse(list.get(1).get("is_default").asBoolean());

            // Deleting Low leaves one priority in the unsorted list.
            assertEquals(204, call(host, "DELETE", "/investigations/priorities/" + low, null).statusCode());
            list = json(call(host, "GET", "/investigations/priorities", null)).get("priorities");
            assertEquals(1, list.size());

            // The AI settings are refused with 402 and a message, even though the resource is
            // bound.
            final HttpResponse<String> ai = call(host, "GET", "/ai/config", null);
            assertEquals(402, ai.statusCode());
            assertEquals("A valid Security license was not found.", JSON.readTree(ai.body()).get("message").asText());
        }
    }
}
