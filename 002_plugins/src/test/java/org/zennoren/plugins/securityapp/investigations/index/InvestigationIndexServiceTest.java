/*
 * Checks the service that copies logs and events into investigation indices and reads them back.
 * Each test starts a fresh host, creates the source indices logs_3 and gl-events_0, and finds the
 * investigation messages index set through the stream id kept in cluster config. The tests cover
 * running the migration a second time, reading a log copied twice once from the newest index,
 * falling back to a log's own index or NotFoundException, dropping events from streams the subject
 * cannot read, and reading events with a mapper that fails on unknown properties.
 */
package org.zennoren.plugins.securityapp.investigations.index;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.bson.types.ObjectId;
import org.graylog2.indexer.IndexSet;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.MessagesAdapter;
import org.graylog2.indexer.results.ResultMessage;
import org.graylog2.indexer.results.ResultMessageFactory;
import org.graylog2.indexer.searches.Searches;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.event.Event;
import org.zennoren.events.event.EventDto;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.zennoren.plugins.securityapp.migrations.InvestigationMessagesStreamConfig;
import org.zennoren.plugins.securityapp.migrations.V20230131153000_AddInvestigationsIndexSetsAndStreams;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InvestigationIndexServiceTest {
    /**
     * Stream id written into the streams field of the events indexed by hand.
     */
    private static final String EVENTS_STREAM = "000000000000000000000002";
    private IndexSet messagesIndexSet;
    private HostStart host;
    private Indices indices;
    private InvestigationIndexService service;
    /**
     * The investigation is never stored; it only supplies an id and a name for the indexing calls.
     */
    private final Investigation investigation = Investigation.builder().id(new ObjectId().toHexString()).name("inv").build();

    @BeforeEach
    void start() throws Exception {
        // The host start runs the investigations module's migration, which makes the investigation index sets and streams.
        host = HostStart.start(new Properties());
        indices = host.injector().getInstance(Indices.class);
        // The source indices must exist before anything is indexed into them or parsed as coming
        // from them.
        for (String index : List.of("logs_3", "gl-events_0")) {
            indices.create(index, null);
        }
        // Follows the stream id from cluster config to the stream and then to its index set, which
        // the log test cycles.
        messagesIndexSet = host.injector().getInstance(StreamService.class)
                .load(host.injector().getInstance(ClusterConfigService.class).get(InvestigationMessagesStreamConfig.class).streamId())
                .getIndexSet();
        service = host.injector().getInstance(InvestigationIndexService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Builds a result message as if it had been read from logs_3, without writing anything to that
     * index.
     */
    private ResultMessage log(String id) {
        return host.injector().getInstance(ResultMessageFactory.class).parseFromSource(id, "logs_3", Map.of("message", "login failed"));
    }

    /**
     * A Shiro subject whose realm grants only read access to the given stream. The subject is
     * built already authenticated, so the realm's authentication method is never asked; sessions
     * are turned off because none are needed.
     */
    private static Subject readerOf(String stream) {
        final AuthorizingRealm realm = new AuthorizingRealm() {
            @Override
            protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
                final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
                info.addStringPermission("streams:read:" + stream);
                return info;
            }

            @Override
            protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
                return null;
            }
        };
        return new Subject.Builder(new DefaultSecurityManager(realm)).principals(new SimplePrincipalCollection("analyst", "local"))
                .authenticated(true).sessionCreationEnabled(false).buildSubject();
    }

    @Test
    void theMigrationRunAgainCreatesNoSecondIndexSetOrStream() {
        // Running the upgrade again must still leave exactly the two investigation prefixes and
        // two stored streams.
        host.injector().getInstance(V20230131153000_AddInvestigationsIndexSetsAndStreams.class).upgrade();
        assertEquals(List.of("investigation_events", "investigation_messages"), host.injector().getInstance(IndexSetService.class)
                .findAll().stream().map(IndexSetConfig::indexPrefix).filter(prefix -> prefix.startsWith("investigation")).sorted().toList());
        assertEquals(2, host.injector().getInstance(MongoConnection.class).getMongoDatabase().getCollection(StreamService.COLLECTION_NAME)
                .countDocuments());
    }

    @Test
    void logsAddedToTheInvestigationStreamAreReadBackOnceFromTheNewestIndex() {
        // The first copy of m1 goes into the write index at that moment; cycling makes a new write
        // index, and the second copy lands there.
        assertTrue(service.indexLogs(Set.of(investigation), Set.of(log("m1"))).errors().isEmpty());
        messagesIndexSet.cycle();
        service.indexLogs(Set.of(investigation), Set.of(log("m1")));

        // The copy in investigation_messages_1, the newer index, is the one returned.
        assertEquals("investigation_messages_1", service.getValidLog("m1", "logs_3").getIndex());
        // Asking for m1 gives one message, not one per copy, and it comes from the newer index.
        final List<ResultMessage> unique = service.getUniqueLogMessagesForIds(Set.of("m1"));
        assertEquals(1, unique.size());
        assertEquals("investigation_messages_1", unique.get(0).getIndex());
    }

    @Test
    void aLogOutsideTheStreamIsReadFromItsIndexOrNotFound() {
        // m2 is only in logs_3, so it is read from there; m3 was never indexed anywhere.
        indices.index("logs_3", "m2", Map.of("message", "outside"));
        assertEquals("logs_3", service.getValidLog("m2", "logs_3").getIndex());
        assertThrows(NotFoundException.class, () -> service.getValidLog("m3", "logs_3"));
    }

    @Test
    void validEventsLeaveOutThoseFromStreamsTheUserMayNotRead() {
        // e1 and e2 differ only in their source stream, s1 or s2; e3 is indexed through the
        // service into the investigation events.
        indices.index("gl-events_0", "e1", Map.of("streams", List.of(EVENTS_STREAM), "source_streams", List.of("s1")));
        indices.index("gl-events_0", "e2", Map.of("streams", List.of(EVENTS_STREAM), "source_streams", List.of("s2")));
        assertTrue(service.indexEvent(investigation, new Event("e3", "aggregation-v1", "d1", Map.of())).errors().isEmpty());

        // The subject may read only s1, so e2 is dropped; e3 is kept and comes first, ahead of e1.
        final List<ResultMessage> valid = service.getValidEvents(Set.of("e1", "e2", "e3"), readerOf("s1"));
        assertEquals(List.of("e3", "e1"), valid.stream().map(e -> e.getMessage().getId()).toList());
        // Looking up e3 by id returns it as an event DTO.
        assertEquals(List.of("e3"), service.getEventsByIds(Set.of("e3")).stream().map(EventDto::id).toList());
    }

    @Test
    void eventsWithFieldsBeyondTheEventTypeAreReadWithAMapperThatFailsOnThem() {
        final ObjectMapper strict = new ObjectMapper();
        // Built by hand to pass in a mapper of its own; the other five dependencies come from the
        // host.
        final InvestigationIndexService strictService = new InvestigationIndexService(host.injector().getInstance(ClusterConfigService.class),
                host.injector().getInstance(StreamService.class), host.injector().getInstance(Searches.class),
                host.injector().getInstance(MessagesAdapter.class), host.injector().getInstance(ResultMessageFactory.class), strict);
        // A new Event is indexed into the investigation events through this service.
        assertTrue(strictService.indexEvent(investigation, new Event("e4", "aggregation-v1", "d1", Map.of())).errors().isEmpty());

        // e4 reads back even with the strict mapper, which shows the stored fields map onto the
        // DTO.
        assertEquals(List.of("e4"), strictService.getEventsByIds(Set.of("e4")).stream().map(EventDto::id).toList());
        // A plain Jackson ObjectMapper fails on unknown properties by default, which is what makes
        // it strict.
        assertTrue(strict.isEnabled(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
    }
}
