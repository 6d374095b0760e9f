/*
 * A single host is started for the whole class. Its first event index gets five alert events, ev-1
 * to ev-5, spaced one minute apart, plus a current system notification and an alert-free event
 * from three days back. Because the host and index are static, a security event that one test
 * stores or updates stays visible to the tests that run after it. The tests cover creating and
 * listing security events by status, owner and page, upserting through the NEW, INVESTIGATING and
 * CLOSED statuses with their dates, audit and metrics side effects, and refusing a return to NEW
 * or an unknown owner.
 */
package org.zennoren.plugins.securityapp.events;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.shiro.subject.Subject;
import org.bson.Document;
import org.graylog2.audit.AuditEventSender;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.events.search.EventsSearchFilter;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.events.search.EventsSearchService;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.model.SecurityEvent;
import org.zennoren.plugins.securityapp.events.rest.CreateSecurityEventRequest;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResponse;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventUpsert;
import org.zennoren.plugins.securityapp.events.rest.UpdateSecurityEventRequest;
import org.zennoren.plugins.securityapp.investigations.InvestigationService;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationListItem;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.stubs.host.HostStart;
import org.zennoren.stubs.host.LocalAdmin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The security event logic behind the licence check, through the service the REST resource calls,
 * as the host start's injector builds it.
 */
class SecurityEventServiceTest {
    /**
     * Every service call runs as the local admin, both as a Shiro subject and as a search user.
     */
    private static final Subject SUBJECT = LocalAdmin.subject();
    private static final SearchUser SEARCH_USER = new SearchUser(LocalAdmin.NAME, true);

    private static HostStart host;
    private static SecurityEventService service;

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        host = HostStart.start(settings);
        service = host.injector().getInstance(SecurityEventService.class);
        final Indices indices = host.injector().getInstance(Indices.class);
        // The first events index is created by hand before any document is indexed into it, since
        // the service searches it.
        final String index = EventsSearchService.EVENT_INDICES.get(0);
        indices.create(index, null);
        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Timestamps are now minus i minutes, so ev-1 is the newest and ev-5 the oldest, which is
        // the order a descending timestamp sort returns.
        for (int i = 1; i <= 5; i++) {
            indices.index(index, "ev-" + i, Map.of("id", "ev-" + i, "event_definition_type", "aggregation-v1",
                    "event_definition_id", "def-1", "alert", true, "timestamp", now.minusMinutes(i).toString()));
        }
        // This is the newest document of all, but the system-notifications exclusion in lastDay
        // keeps it out of every listing.
        indices.index(index, "sys-1", Map.of("id", "sys-1", "event_definition_type", "system-notifications-v1",
                "timestamp", now.toString()));
        // Three days old and with no alert flag, this falls outside the one-day range of lastDay.
        indices.index(index, "old-1", Map.of("id", "old-1", "event_definition_type", "aggregation-v1",
                "timestamp", now.minusDays(3).toString()));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Parameters for the last 86400 seconds (one day), with alerts included and system
     * notifications excluded, giving the first page of ten sorted newest first.
     */
    private static EventsSearchParameters lastDay() {
        return EventsSearchParameters.builder()
                .timerange(RelativeRange.create(86400))
                .filter(EventsSearchFilter.builder().alerts(EventsSearchFilter.Alerts.INCLUDE).build())
                .query("NOT event_definition_type: \"system-notifications-v1\"")
                .page(1)
                .perPage(10)
                .sortBy("timestamp")
                .sortDirection(EventsSearchParameters.SortDirection.DESC)
                .build();
    }

    /**
     * Unwraps a paginated response's JSON value and maps its security_events list to event ids;
     * any other shape fails with a ClassCastException.
     */
    private static List<String> ids(Object page) {
        final Map<?, ?> json = (Map<?, ?>) ((org.graylog2.rest.models.PaginatedResponse<?>) page).jsonValue();
        return ((List<?>) json.get("security_events")).stream().map(e -> ((SecurityEvent) e).eventId()).toList();
    }

    /**
     * Builds an update with no notes, giving only the status and the owner.
     */
    private static UpdateSecurityEventRequest update(SecurityEvent.Status status, String owner) {
        return new UpdateSecurityEventRequest(status, null, owner);
    }

    @Test
    void createsEventsAndListsThemByStatus() {
        // Creating a security event stores the notes "look" and gives it an id and an opening
        // time.
        final SecurityEvent created = service.createSecurityEvent(new CreateSecurityEventRequest("ev-1", SecurityEvent.Status.INVESTIGATING, "look", null), SUBJECT);
        assertNotNull(created.id());
        assertNotNull(created.openedAt());
        // ev-2 is stored as CLOSED and owned by the local admin, which the owner query further
        // down relies on.
        service.createSecurityEvent(new CreateSecurityEventRequest("ev-2", SecurityEvent.Status.CLOSED, null, UserService.LOCAL_ADMIN_ID), SUBJECT);
        // An event id that is not in the events index is refused.
        assertThrows(IllegalArgumentException.class,
                () -> service.createSecurityEvent(new CreateSecurityEventRequest("missing", SecurityEvent.Status.NEW, null, null), SUBJECT));

        // Stored events with the status, newest first; the system notification and the old event stay out.
        assertEquals(List.of("ev-1"), ids(service.findPaginated(lastDay(), "status:[INVESTIGATING]", "UTC", SUBJECT)));
        // An empty status filter returns all five alerts in timestamp order, whether or not a
        // security event is stored for them.
        assertEquals(List.of("ev-1", "ev-2", "ev-3", "ev-4", "ev-5"), ids(service.findPaginated(lastDay(), "", "UTC", SUBJECT)));
        // NEW events include those never stored; the closed one is left out.
        final List<String> open = ids(service.findPaginatedWithNewFilter(lastDay(), "status:[NEW,INVESTIGATING]", "UTC", SUBJECT,
                List.of(SecurityEvent.Status.NEW, SecurityEvent.Status.INVESTIGATING)));
        // Only membership is checked, so any extra NEW events other tests leave behind do not
        // break this assertion.
        assertTrue(open.containsAll(List.of("ev-1", "ev-5")) && !open.contains("ev-2"), open.toString());
        // This Mongo-side query reads stored records only, and ev-2 is the only one here owned by
        // the local admin.
        assertEquals(List.of("ev-2"), ids(service.findPaginatedMongo("owner:[" + UserService.LOCAL_ADMIN_ID + "]",
                RelativeRange.create(86400), 1, 10, "owner", SortOrder.ASCENDING, DateTimeZone.UTC)));

        // The investigation is written straight into its collection with ev-1 in its events, so
        // the response for ev-1 lists it by name.
        host.injector().getInstance(MongoConnection.class).getMongoDatabase().getCollection(InvestigationService.COLLECTION_NAME)
                .insertOne(new Document("name", "Case").append("priority", 2).append("events", List.of("ev-1")));
        final SecurityEventResponse response = service.getSecurityEventResponse("ev-1", SUBJECT);
        assertEquals("look", response.securityEvent().notes());
        assertEquals(List.of("Case"), response.investigations().stream().map(InvestigationListItem::name).toList());
        // ev-5 has no stored record, yet it still reads as NEW.
        assertEquals(SecurityEvent.Status.NEW, service.getSecurityEvent("ev-5", SUBJECT).status());
    }

    @Test
    void aPageOfEventsCarriesTheTotalOfAllMatches() {
        // A page size of 2 gives a count of 2, while the total still counts all 5 matches.
        final Map<?, ?> page = service.findPaginated(lastDay().toBuilder().perPage(2).build(), "", "UTC", SUBJECT).jsonValue();
        assertEquals(List.of(2, 5), List.of(page.get("count"), page.get("total")));
    }

    @Test
    void updatesStatusAndDatesAndRunsTheCloseHandler() {
        // The first upsert for ev-3 stores a record, so upserted is true, and a NEW event has no
        // closing time.
        final SecurityEventUpsert createdNew = service.upsertSecurityEvent("ev-3", update(SecurityEvent.Status.NEW, null), SUBJECT, SEARCH_USER);
        assertTrue(createdNew.upserted());
        assertNull(createdNew.securityEvent().closedAt());

        // Moving to INVESTIGATING sets the opening time and records the owner.
        final SecurityEvent investigating = service.upsertSecurityEvent("ev-3", update(SecurityEvent.Status.INVESTIGATING, UserService.LOCAL_ADMIN_ID), SUBJECT, SEARCH_USER).securityEvent();
        assertNotNull(investigating.openedAt());
        assertEquals(UserService.LOCAL_ADMIN_ID, investigating.owner());

        final SecurityEventUpsert closed = service.upsertSecurityEvent("ev-3", update(SecurityEvent.Status.CLOSED, UserService.LOCAL_ADMIN_ID), SUBJECT, SEARCH_USER);
        // Closing updates the existing record, so upserted is false; it sets closedAt and keeps
        // the openedAt from the earlier step.
        assertEquals(false, closed.upserted());
        assertNotNull(closed.securityEvent().closedAt());
        assertEquals(investigating.openedAt(), closed.securityEvent().openedAt());
        assertEquals(SecurityEvent.Status.CLOSED, service.getSecurityEvent("ev-3", SUBJECT).status());

        // Audit events are filtered by the close type and the ev-3 context, and exactly one must
        // be found.
        final List<AuditEventSender.Event> closings = host.injector().getInstance(AuditEventSender.class).events().stream()
                .filter(e -> e.type().equals(SecurityEventAuditEventTypes.EVENT_CLOSE) && "ev-3".equals(e.context().get("event_id")))
                .toList();
        assertEquals(1, closings.size());
        // The metrics documents for ev-3 carry one action for each step above: open,
        // first_response and close.
        final Set<Object> actions = host.injector().getInstance(Indices.class).documents("gl-security-events-metrics").stream()
                .filter(d -> "ev-3".equals(d.get("event_id"))).map(d -> d.get("action")).collect(java.util.stream.Collectors.toSet());
        assertEquals(Set.of("open", "first_response", "close"), actions);
    }

    @Test
    void anUpdateWithoutStatusKeepsTheEventNew() {
        // An update with only notes still stores a record the first time; the second update
        // replaces the notes and leaves the status at NEW.
        assertTrue(service.upsertSecurityEvent("ev-5", new UpdateSecurityEventRequest(null, "first", null), SUBJECT, SEARCH_USER).upserted());
        final SecurityEvent updated = service.upsertSecurityEvent("ev-5", new UpdateSecurityEventRequest(null, "second", null), SUBJECT, SEARCH_USER).securityEvent();
        assertEquals(List.of(SecurityEvent.Status.NEW, "second"), List.of(updated.status(), updated.notes()));
        assertEquals(SecurityEvent.Status.NEW, service.getSecurityEvent("ev-5", SUBJECT).status());
    }

    @Test
    void refusesGoingBackToNewAndUnknownOwners() {
        // Once ev-4 is INVESTIGATING, setting it back to NEW is refused.
        service.upsertSecurityEvent("ev-4", update(SecurityEvent.Status.INVESTIGATING, null), SUBJECT, SEARCH_USER);
        assertThrows(IllegalArgumentException.class,
                () -> service.upsertSecurityEvent("ev-4", update(SecurityEvent.Status.NEW, null), SUBJECT, SEARCH_USER));
        // An owner id that matches no user document inserted here is refused.
        assertThrows(IllegalArgumentException.class,
                () -> service.upsertSecurityEvent("ev-4", update(SecurityEvent.Status.INVESTIGATING, "65f000000000000000000001"), SUBJECT, SEARCH_USER));

        // The user is written straight into the user collection with a read permission; the Mongo
        // driver sets the generated _id on the Document during insertOne.
        final Document user = new Document("username", "jane").append("full_name", "Jane").append("permissions", List.of("security_event:read"));
        host.injector().getInstance(MongoConnection.class).getMongoDatabase().getCollection(UserService.COLLECTION_NAME).insertOne(user);
        final String janeId = user.getObjectId("_id").toHexString();
        // The id of this inserted user is accepted as owner and stored.
        assertEquals(janeId, service.upsertSecurityEvent("ev-4", update(SecurityEvent.Status.INVESTIGATING, janeId), SUBJECT, SEARCH_USER).securityEvent().owner());
    }
}
