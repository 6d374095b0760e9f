/*
 * Drives SigmaRuleService in an in-process host and reads the event definition and job definition
 * services back to check what each call left in storage. Rules are created from YAML built by
 * yaml(n, level) or uploaded as zip file parts that pass through a real multipart round trip. Each
 * rule gets an event definition, and enabling or disabling the rule adds or removes the job
 * scheduled for it. The tests also cover validation errors, duplicate ids, the status sync between
 * rules and jobs, bulk actions, notification updates and the cleanup after a stream is deleted.
 */
package org.zennoren.plugins.securityapp.sigma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.EventBus;
import com.mongodb.client.model.Filters;

import com.sun.net.httpserver.HttpServer;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.graylog2.database.MongoConnection;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.streams.events.StreamDeletedEvent;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.events.notifications.EventNotificationHandler;
import org.zennoren.events.processor.DBEventDefinitionService;
import org.zennoren.events.processor.EventDefinitionDto;
import org.zennoren.events.processor.EventDefinitionHandler;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateRequest;
import org.zennoren.plugins.securityapp.sigma.rest.BulkConfigUpdateResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleImportResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleRequestResponse;
import org.zennoren.plugins.securityapp.sigma.rest.RuleUploadConfiguration;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleZipValidationResponse;
import org.zennoren.scheduler.DBJobDefinitionService;
import org.zennoren.stubs.host.HostStart;

class SigmaRuleServiceTest {
    private HostStart host;
    private SigmaRuleService rules;
    private DBEventDefinitionService definitions;
    private DBJobDefinitionService jobs;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start(new Properties());
        rules = host.injector().getInstance(SigmaRuleService.class);
        definitions = host.injector().getInstance(DBEventDefinitionService.class);
        jobs = host.injector().getInstance(DBJobDefinitionService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Builds rule n. Its id ends in the digit n, so n must be 0 to 9 to keep the last id group at
     * twelve digits. Two calls with the same n give the same id whatever the level. The selection
     * compiles to CommandLine:*toolN*; for n = 1 that is CommandLine:*tool1*.
     */
    static String yaml(int n, String level) {
        return "title: Rule " + n + "\nid: 00000000-0000-0000-0000-00000000000" + n + "\nlevel: " + level
                + "\ntags:\n  - attack.t1059\nlogsource:\n  product: windows\ndetection:\n  selection:\n"
                + "    CommandLine|contains: tool" + n + "\n  condition: selection\n";
    }

    /**
     * Five-minute search window (300 000 ms), run every 60 000 ms.
     */
    private RuleRequestResponse create(int n, String level, Set<String> streams) throws Exception {
        return rules.create(RuleRequestResponse.builder().ruleSource(yaml(n, level)).streams(streams)
                .searchWithinMs(300_000).executeEveryMs(60_000).build(), null);
    }

    /**
     * A definition counts as scheduled while some job definition's config.event_definition_id
     * holds its id.
     */
    private boolean scheduled(String eventDefinitionId) {
        return !jobs.getByQuery(Filters.eq("config.event_definition_id", eventDefinitionId)).isEmpty();
    }

    /**
     * Entries are written in the map's iteration order. The try block must close the stream before
     * toByteArray, because closing writes the zip's central directory; without it the bytes are
     * not a readable zip.
     */
    private static byte[] zip(Map<String, String> files) throws Exception {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A file part as the host's REST layer reads it from a multipart request (served once by a
     * local HTTP server and read with Jersey's multipart reader).
     */
    private static FormDataBodyPart part(String fileName, byte[] data, String mediaType) throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The boundary b must match the one in the Content-Type header sent below. The part name
        // file is what getField reads back.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + mediaType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(data);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back from getAddress for the
        // request URL.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "multipart/form-data; boundary=b");
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            exchange.close();
        });
        server.start();
        final Client client = ClientBuilder.newClient().register(MultiPartFeature.class);
        try {
            return client.target("http://127.0.0.1:" + server.getAddress().getPort()).request()
                    .get(FormDataMultiPart.class).getField("file");
        } finally {
            client.close();
            server.stop(0);
        }
    }

    @Test
    void uploadsZipOfRulesEnablesOneAndDownloadsBoth() throws Exception {
        // The upload settings are keyed by the same name as the part's file name, rules.zip.
        final RuleImportResponse uploaded = rules.upload(
                Map.of("rules.zip", RuleUploadConfiguration.builder().searchWithinMs(300_000).executeEveryMs(60_000).build()),
                List.of(part("rules.zip", zip(Map.of("one.yml", yaml(1, "high"), "two.yml", yaml(2, "low"))), "application/zip")), null);
        assertEquals(2, uploaded.successCount());

        // The search text "rule 1" matches the title Rule 1 but not Rule 2. This is page 1 of at
        // most 10 rows, sorted by title, with a filter that admits every row.
        final List<?> page = (List<?>) rules.findPaginated("rule 1", DateTimeZone.UTC, 1, 10, SortOrder.ASCENDING,
                "parsed_rule.title", r -> true).jsonValue().get("sigma_rules");
        final SigmaRuleSummary one = (SigmaRuleSummary) page.get(0);
        assertEquals(1, page.size());
        assertEquals("CommandLine:*tool1*", one.query());
        final EventDefinitionDto definition = definitions.get(one.eventDefinitionId()).orElseThrow();
        assertEquals("Sigma: Rule 1", definition.title());
        // Level high gives priority 3, and the definition title is the rule title behind a "Sigma:
        // " prefix. The definition's config points back to the rule id.
        assertEquals(3, definition.priority());
        assertEquals(one.id(), ((SigmaEventProcessorConfig) definition.config()).sigmaRuleId());

        assertTrue(rules.enable(one.id(), null).enabled());
        assertTrue(scheduled(one.eventDefinitionId()));

        // Empty search text lists both rules. If the value is not a list, the ids fall back to an
        // empty list.
        final List<String> ids = rules.findPaginated("", DateTimeZone.UTC, 1, 10, SortOrder.ASCENDING, "parsed_rule.title", r -> true)
                .jsonValue().get("sigma_rules") instanceof List<?> all ? all.stream().map(r -> ((SigmaRuleSummary) r).id()).toList() : List.of();
        final SigmaRuleService.FileResponse download = rules.downloadRules(Set.copyOf(ids));
        assertEquals("sigma-rules.zip", download.fileName());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        download.output().write(out);
        final Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Several rules come back as sigma-rules.zip with one entry per rule, named from the title
        // without its space plus .yml and holding the source as uploaded. A single rule comes back
        // as that one file name.
        assertEquals(Map.of("Rule1.yml", yaml(1, "high"), "Rule2.yml", yaml(2, "low")), files);
        assertEquals("Rule1.yml", rules.downloadRules(Set.of(one.id())).fileName());
    }

    @Test
    void refusesInvalidAndDuplicateRulesAndReportsBadZipFilesByName() throws Exception {
        final BadRequestException invalid = assertThrows(BadRequestException.class, () -> rules.create(RuleRequestResponse.builder()
                .ruleSource("title: [unclosed").searchWithinMs(300_000).executeEveryMs(60_000).build(), null));
        assertTrue(invalid.getMessage().startsWith("Sigma rule validation failed: Invalid YAML: "), invalid.getMessage());
        // A two-day search window and a zero execution interval fail together. All three messages
        // appear in the one exception, so validation reports every error rather than only the
        // first.
        final BadRequestException times = assertThrows(BadRequestException.class, () -> rules.create(RuleRequestResponse.builder()
                .ruleSource(yaml(1, "high")).searchWithinMs(2 * 86_400_000L).executeEveryMs(0).build(), null));
        for (String error : List.of("greater than max search interval", "[0]ms cannot be 0 or negative", "less than minimum execution interval")) {
            assertTrue(times.getMessage().contains(error), times.getMessage());
        }

        create(1, "high", Set.of());
        // Same n means the same rule id, so the second create is refused as a duplicate even
        // though its level differs.
        assertThrows(DuplicateRuleException.class, () -> create(1, "low", Set.of()));

        final SigmaRuleZipValidationResponse validation = rules.validateZip(part("rules.zip",
                zip(Map.of("good.yml", yaml(2, "low"), "bad.yml", "title: Bad\nlevel: severe\nlogsource: {}\ndetection:\n  condition: x\n")),
                "application/zip"));
        assertEquals(1, validation.errors().size());
        assertEquals("bad.yml", validation.errors().get(0).fileName());
        // bad.yml has two errors, listed in this order. good.yml produces no entry, so only
        // failing files are reported.
        assertEquals(List.of("The condition names the unknown selection [x].", "Unknown level [severe]."), validation.errors().get(0).errors());
    }

    @Test
    void enableAndDisableScheduleAndUnscheduleAndTheSyncRepairsAMissingJob() throws Exception {
        final RuleRequestResponse created = create(1, "medium", Set.of());
        final SigmaRuleDto rule = rules.get(created.id());
        // A newly created rule is not scheduled until it is enabled.
        assertFalse(scheduled(rule.eventDefinitionId()));

        rules.enable(rule.id(), null);
        assertTrue(scheduled(rule.eventDefinitionId()));
        assertFalse(rules.disable(rule.id()).enabled());
        assertFalse(scheduled(rule.eventDefinitionId()));

        // For one valid id, the bulk enable returns an empty list.
        assertEquals(List.of(), rules.performBulkAction(SigmaRuleService.BulkAction.ENABLE, List.of(rule.id()), null));
        // The rule is left enabled without a job, while the second rule, created disabled, gets a
        // job scheduled directly; the sync must settle both.
        host.injector().getInstance(EventDefinitionHandler.class).unschedule(rule.eventDefinitionId());
        final SigmaRuleDto other = rules.get(create(2, "low", Set.of()).id());
        host.injector().getInstance(EventDefinitionHandler.class).schedule(other.eventDefinitionId());

        host.injector().getInstance(SigmaRuleStatusSyncService.class).syncSigmaRuleEventStatus();
        // The sync works both ways: it schedules the enabled rule that lost its job, and it marks
        // the rule that has a job as enabled.
        assertTrue(scheduled(rule.eventDefinitionId()));
        assertTrue(rules.get(other.id()).enabled());

        assertEquals(List.of(), rules.performBulkAction(SigmaRuleService.BulkAction.DELETE, List.of(rule.id()), null));
        // Bulk delete removes the rule's event definition and its job as well.
        assertTrue(definitions.get(rule.eventDefinitionId()).isEmpty());
        assertFalse(scheduled(rule.eventDefinitionId()));
    }

    @Test
    void bulkConfigUpdateAddsNotificationsToEveryRule() throws Exception {
        // The notification is written straight into event_notifications with only a title, so the
        // update has an existing id to accept.
        final String notification = new ObjectId().toHexString();
        host.injector().getInstance(MongoConnection.class).getMongoDatabase().getCollection("event_notifications")
                .insertOne(new Document("_id", new ObjectId(notification)).append("title", "Mail"));
        final List<String> ids = List.of(create(1, "high", Set.of()).id(), create(2, "low", Set.of()).id());

        // The second rule's event definition is gone: the update recreates it and links the rule to it.
        definitions.delete(rules.get(ids.get(1)).eventDefinitionId());
        final BulkConfigUpdateResponse response = rules.performBulkConfigUpdate(BulkConfigUpdateRequest.create(ids, Set.of(notification)), null);
        assertEquals(2, response.successCount());
        for (String id : ids) {
            final EventDefinitionDto definition = definitions.get(rules.get(id).eventDefinitionId()).orElseThrow();
            assertEquals(List.of(notification), definition.notifications().stream().map(EventNotificationHandler.Config::notificationId).toList());
            // The id is stored both in the event definition's notification list and on the rule.
            assertEquals(Set.of(notification), rules.getRule(id).notifications());
        }
        // A notification id that matches no stored notification makes the request fail.
        assertThrows(BadRequestException.class, () -> rules.performBulkConfigUpdate(
                BulkConfigUpdateRequest.create(ids, Set.of(new ObjectId().toHexString())), null));
    }

    @Test
    void deletedStreamIsRemovedFromTheRulesAndTheirEventDefinitions() throws Exception {
        final String kept = new ObjectId().toHexString();
        final String deleted = new ObjectId().toHexString();
        for (String stream : List.of(kept, deleted)) {
            host.injector().getInstance(MongoConnection.class).getMongoDatabase().getCollection("streams")
                    .insertOne(new Document("_id", new ObjectId(stream)).append("title", stream));
        }
        final String id = create(1, "high", Set.of(kept, deleted)).id();
        final String untouched = create(2, "high", Set.of(kept)).id();

        // The checks follow the post directly, so they rely on the subscriber finishing before
        // post returns.
        host.injector().getInstance(EventBus.class).post(new StreamDeletedEvent(deleted));

        final SigmaRuleDto rule = rules.get(id);
        assertEquals(Set.of(kept), rule.streams());
        // The deleted id is removed from the rule and from its event definition's processor
        // config. The rule that never had it keeps its single stream.
        assertEquals(Set.of(kept), ((SigmaEventProcessorConfig) definitions.get(rule.eventDefinitionId()).orElseThrow().config()).streams());
        assertEquals(Set.of(kept), rules.get(untouched).streams());
    }
}
