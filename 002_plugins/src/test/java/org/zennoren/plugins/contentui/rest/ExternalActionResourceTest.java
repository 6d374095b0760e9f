/*
 * Tests the external action REST resource on a shared host. Most calls go directly to the instance
 * the injector builds, covering create, paging, update, lookup, the UI mapping, delete and
 * validation errors. A separate test goes over HTTP to check that every endpoint refuses requests
 * without a licence. Host and resource are static and shared, so each test deletes the actions it
 * creates, which keeps the totals and uniqueness checks in other tests exact.
 */
package org.zennoren.plugins.contentui.rest;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.contentui.ExternalAction;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ExternalActionResourceTest {
    private static HostStart host;
    private static ExternalActionResource resource;

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        host = HostStart.start(settings);
        // Behind the licence check: the resource as the host's injector builds it.
        resource = host.injector().getInstance(ExternalActionResource.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static ExternalActionRequest request(String actionId, String title) {
        // Every request uses type http, field source and a URL template containing ${source}; only
        // the action id and title vary.
        return ExternalActionRequest.create(actionId, "http", title, List.of("source"), Map.of("url", "http://127.0.0.1/${source}"));
    }

    @Test
    void createsListsUpdatesGetsAndDeletesActions() {
        // whois is created before lookup, yet the page lists lookup first, so the listing does not
        // follow creation order.
        final ExternalAction second = resource.createExternalAction(request("whois", "Whois"));
        final ExternalAction first = resource.createExternalAction(request("lookup", "Lookup"));

        // jsonValue() is read as a map holding entities and total. Page 1 with 50 per page holds
        // both actions; with 1 per page it holds only the first.
        final Map<?, ?> page = (Map<?, ?>) resource.getExternalActions(1, 50).jsonValue();
        assertEquals(List.of(first, second), page.get("entities"));
        assertEquals(2, page.get("total"));
        assertEquals(List.of(first), ((Map<?, ?>) resource.getExternalActions(1, 1).jsonValue()).get("entities"));

        // An update keeps the stored id and replaces the title.
        final ExternalAction updated = resource.updateExternalAction(second.id(), request("whois", "Who is"));
        assertEquals(second.id(), updated.id());
        assertEquals("Who is", resource.getById(second.id()).title());
        // The UI mapping is keyed by action_id and holds the updated action.
        assertEquals(Map.of("lookup", first, "whois", updated), resource.getExternalActionsMapping());

        resource.deleteExternalAction(first.id());
        resource.deleteExternalAction(second.id());
        // Once an action is deleted, looking it up by id throws NotFoundException.
        assertThrows(NotFoundException.class, () -> resource.getById(first.id()));
    }

    @Test
    void refusesDuplicateActionIdsMalformedIdsAndMissingFields() {
        final ExternalAction action = resource.createExternalAction(request("geo", "Geo"));
        final ExternalAction other = resource.createExternalAction(request("geo2", "Geo 2"));

        // Creating a second action with action_id geo fails with exactly this message.
        assertEquals("action_id is not unique: geo",
                assertThrows(BadRequestException.class, () -> resource.createExternalAction(request("geo", "Again"))).getMessage());
        // Updating a different action so that it takes an existing action_id is refused as well.
        assertThrows(BadRequestException.class, () -> resource.updateExternalAction(other.id(), request("geo", "Geo 2")));
        // An id that is not a valid object id is a bad request, not a not-found, for both get and
        // delete.
        assertThrows(BadRequestException.class, () -> resource.getById("not-an-id"));
        assertThrows(BadRequestException.class, () -> resource.deleteExternalAction("not-an-id"));
        // A null action_id is refused as a bad request.
        assertThrows(BadRequestException.class, () -> resource.createExternalAction(request(null, "No id")));

        resource.deleteExternalAction(action.id());
        resource.deleteExternalAction(other.id());
    }

    @Test
    void everyEndpointIsRefusedWithoutLicence() throws Exception {
        final String message = "A valid Security license was not found.";
        final String body = "{\"action_id\":\"x\",\"type\":\"http\",\"title\":\"X\",\"field_names\":[]}";
        // A well-formed id with no stored action: the answer is still 402, so the licence check
        // comes before any lookup.
        final String id = "/000000000000000000000000";
        final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        for (String[] call : List.of(new String[]{"GET", ""}, new String[]{"GET", id}, new String[]{"GET", "/ui_mapping"},
                new String[]{"POST", ""}, new String[]{"PUT", id}, new String[]{"DELETE", id})) {
            // Every call sends a JSON content type; POST and PUT, the methods starting with P,
            // carry the body and the others send none.
            final HttpRequest request = HttpRequest.newBuilder(URI.create(host.apiUri() + "/external_actions" + call[1]))
                    .header("Content-Type", "application/json")
                    .method(call[0], call[0].startsWith("P") ? HttpRequest.BodyPublishers.ofString(body) : HttpRequest.BodyPublishers.noBody())
                    .build();
            final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Every endpoint must answer 402 Payment Required with the licence message. The method
            // plus path labels a failing assertion.
            assertEquals(402, response.statusCode(), call[0] + call[1]);
            assertTrue(response.body().contains(message), response.body());
        }
    }
}
