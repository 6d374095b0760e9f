/*
 * End-to-end tests of the data warehouse through the host's REST API and job scheduler. They cover
 * archive listing and size estimates, optimize and deletion jobs, retrieval into restored indices,
 * cancellation and bulk failures during retrieval, and the catalog sync on a runtime restart. They
 * also cover job listing and acknowledgement per user, and the startup error notification.
 * @BeforeAll turns on the feature flag, creates and activates a file-system backend over REST, and
 * writes records for a "Firewall" stream and a "Proxy" stream. It waits on the catalog record
 * counts, so the tests start from committed data. Messages is bound to HookedMessages, whose
 * static hook lets a test act inside each bulk index call.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.client.model.Filters;

import jakarta.inject.Inject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;
import org.graylog2.database.MongoConnection;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.messages.IndexingRequest;
import org.graylog2.indexer.messages.IndexingResults;
import org.graylog2.indexer.messages.Messages;
import org.graylog2.outputs.FilteredMessage;
import org.graylog2.outputs.FilteredMessageOutput;
import org.graylog2.plugin.Message;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.job.ArchiveExecutionJob;
import org.zennoren.plugins.archive.job.ArchivingJobHandler;
import org.zennoren.plugins.archive.job.ArchivingJobResourceHandler;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.NamespaceMetadata;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.zennoren.scheduler.DBCustomJobDefinitionService;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.zennoren.security.UserContext;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataWarehouseJobsTest {
    private static final Instant T10 = Instant.parse("2024-03-01T10:00:00Z");
    private static final Instant T11 = T10.plusSeconds(3600);

    @TempDir
    static Path dir;
    private static HostStart host;
    private static HttpClient http;
    private static ObjectMapper mapper;
    private static String streamId;
    private static String retrievedStreamId;
    /**
     * Counts bulk calls; retrieve resets it to 0, so the hook sees 1 for the first call of each
     * retrieval.
     */
    private static final AtomicInteger bulkCalls = new AtomicInteger();
    /**
     * volatile because the test thread swaps the hook while job threads read it.
     */
    private static volatile BulkHook beforeBulk = call -> { };
    /**
     * The id of the retrieval trigger now running, so a hook can cancel that job.
     */
    private static volatile String runningTrigger;

    /**
     * Unlike Runnable, the hook may throw checked exceptions such as InterruptedException from
     * Thread.sleep.
     */
    interface BulkHook {
        void run(int call) throws Exception;
    }

    /** The host's bulk writer, running the test's hook before each call (numbered from 1). */
    static class HookedMessages extends Messages {
        @Inject
        HookedMessages(Indices indices) {
            super(indices);
        }

        @Override
        public IndexingResults bulkIndexRequests(List<IndexingRequest> requests, boolean isSystemTraffic) {
            try {
                // Any exception from the hook is wrapped in IllegalStateException, so a throwing
                // hook fails the bulk call before its requests reach the indexer.
                beforeBulk.run(bulkCalls.incrementAndGet());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return super.bulkIndexRequests(requests, isSystemTraffic);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        settings.setProperty("feature_flag.data_warehouse", "on");
        // The journal reader polls every 250 ms, so a runtime restart outlasts this stop timeout.
        settings.setProperty("shutdown_timeout", "100");
        // Messages is bound to the hooked subclass, so every bulk index request made by the host
        // goes through the hook.
        host = HostStart.start(settings, binder -> binder.bind(Messages.class).to(HookedMessages.class));
        http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
        mapper = get(ObjectMapper.class);

        // A backend with type "fs-1" and an output path must be accepted with 200, and its
        // returned id then becomes the active backend.
        final JsonNode backend = call("POST", "/data_warehouse/backends", Map.of("title", "fs",
                "settings", Map.of("type", "fs-1", "output_path", Files.createDirectories(dir.resolve("fs")).toString())), 200);
        // The same request without a settings type is rejected with 400.
        assertEquals(400, send("POST", "/data_warehouse/backends", Map.of("title", "fs", "settings", Map.of("output_path", dir.toString()))).statusCode());
        call("PUT", "/data_warehouse/config", new DataWarehouseConfig(backend.get("id").asText()), 200);
        // The config PUT restarts the runtime asynchronously, so the test waits until a catalog is
        // active.
        await(() -> get(DataWarehouseRuntimeService.class).activeCatalog().isPresent(), true);

        streamId = get(StreamService.class).create("Firewall");
        call("POST", "/data_warehouse/stream/config/enable", Map.of("stream_ids", List.of(streamId), "enabled", true), 204);
        // Two batches per hour, so each hour partition gets two data files.
        send(List.of(message("a", T10.plusSeconds(60), true), message("b", T11.plusSeconds(60), false)));
        // Waiting for a count of 2 before sending the second batch keeps the two batches in
        // separate commits. The three rows of the T10 hour (a, c, d) then span two files, and so
        // do b and e in the T11 hour.
        await(() -> recordCount(), 2L);
        send(List.of(message("c", T10.plusSeconds(120), true), message("d", T10.plusSeconds(3599), false), message("e", T11.plusSeconds(1800), true)));
        await(() -> recordCount(), 5L);

        retrievedStreamId = get(StreamService.class).create("Proxy");
        call("POST", "/data_warehouse/stream/config/enable", Map.of("stream_ids", List.of(retrievedStreamId), "enabled", true), 204);
        // The Proxy messages are routed only to the data warehouse. p1 and p2 fall in the T10 hour
        // and p3 five seconds after T11.
        final var routed = Map.of("data-warehouse", Set.of(retrievedStreamId));
        send(List.of(new FilteredMessage(new Message(Map.of("_id", "p1", "message", "one", "timestamp", T10.plusSeconds(5).toString())), routed),
                new FilteredMessage(new Message(Map.of("_id", "p2", "message", "two", "timestamp", T10.plusSeconds(6).toString())), routed),
                new FilteredMessage(new Message(Map.of("_id", "p3", "message", "three", "timestamp", T11.plusSeconds(5).toString())), routed)));
        await(() -> get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).map(CatalogEntry::recordCount).orElse(null), 3L);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static <T> T get(Class<T> type) {
        return host.injector().getInstance(type);
    }

    private static HttpResponse<String> send(String method, String path, Object body) throws Exception {
        // A null body sends no body at all. The JSON content type is sent in either case.
        final var request = HttpRequest.newBuilder(URI.create(host.apiUri() + path))
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)))
                .build();
        return http.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode call(String method, String path, Object body, int status) throws Exception {
        final var response = send(method, path, body);
        assertEquals(status, response.statusCode(), response.body());
        // Returns null on an empty body, as with 204 answers, and the parsed JSON otherwise. A
        // status mismatch fails with the body as its message.
        return response.body().isEmpty() ? null : mapper.readTree(response.body());
    }

    /** Writes a changed data warehouse config and waits until the runtime runs again on a new catalog. */
    private static void restart(JsonNode config) throws Exception {
        // The catalog instance from before the PUT is kept, so the wait below ends only once a
        // different instance is active. It is compared by identity.
        final var before = get(DataWarehouseRuntimeService.class).activeCatalog().orElse(null);
        call("PUT", "/data_warehouse/config", config, 200);
        await(() -> get(DataWarehouseRuntimeService.class).activeCatalog().filter(catalog -> catalog != before).isPresent(), true);
    }

    private static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        T current = value.get();
        // Polls up to 150 times at 100 ms (about 15 s) and asserts the last value, so a timeout
        // fails the test here.
        for (int i = 0; i < 150 && !Objects.equals(expected, current); i++) {
            Thread.sleep(100);
            current = value.get();
        }
        assertEquals(expected, current);
        return current;
    }

    private static FilteredMessage message(String id, Instant timestamp, boolean indexed) {
        // Indexed messages are routed to the indexer as well as to the data warehouse, both for
        // streamId.
        return new FilteredMessage(new Message(Map.of("_id", id, "message", "m-" + id, "timestamp", timestamp.toString())),
                indexed ? Map.of("data-warehouse", Set.of(streamId), "indexer", Set.of(streamId)) : Map.of("data-warehouse", Set.of(streamId)));
    }

    private static void send(List<FilteredMessage> messages) throws Exception {
        // The data-warehouse output is taken from the injected output map and called directly,
        // without going through the REST API.
        final var outputs = host.injector().getInstance(Key.get(new TypeLiteral<Map<String, FilteredMessageOutput>>() {}));
        outputs.get("data-warehouse").writeFiltered(messages);
    }

    private static Long recordCount() {
        return get(DataWarehouseCatalogService.class).findByStreamId(streamId).map(CatalogEntry::recordCount).orElse(null);
    }

    private static Table table() {
        final var catalog = get(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow();
        final TableIdentifier identifier = IcebergTableProvider.tableIdentifier(streamId);
        // Returns null once the table is gone, which the full-delete check waits for.
        return catalog.tableExists(identifier) ? catalog.loadTable(identifier) : null;
    }

    private static int snapshots() {
        final Table table = table();
        // Refreshed so the counts include commits made by jobs after the table was loaded.
        table.refresh();
        return com.google.common.collect.Iterables.size(table.snapshots());
    }

    private static long dataFiles() throws Exception {
        final Table table = table();
        table.refresh();
        // Counts the file scan tasks of the table's current state, one per data file here. The
        // try-with-resources closes the planned iterable.
        try (var tasks = table.newScan().planFiles()) {
            return com.google.common.collect.Iterables.size(tasks);
        }
    }

    /** Waits until no data warehouse job is queued or running. */
    private static JsonNode progressSettled() throws Exception {
        // Polls the progress endpoint up to 150 times at 100 ms. Only jobs with is_manual true in
        // RUNNABLE or RUNNING count as busy. Returns the last progress body, which callers search
        // for an ERROR status, and throws AssertionError if jobs are still busy at the end.
        JsonNode progress = call("GET", "/data_warehouse/jobs/progress", null, 200);
        for (int i = 0; i < 150; i++) {
            boolean busy = false;
            for (JsonNode job : progress.get("progress")) {
                busy |= job.get("is_manual").asBoolean() && Set.of("RUNNABLE", "RUNNING").contains(job.get("status").asText());
            }
            if (!busy) {
                return progress;
            }
            Thread.sleep(100);
            progress = call("GET", "/data_warehouse/jobs/progress", null, 200);
        }
        throw new AssertionError("jobs still running: " + progress);
    }

    @Test
    void archivesOverRestWithOptimizeDeletionAndRetrievalRefused() throws Exception {
        // "fire" matches only the Firewall stream; Proxy is not counted.
        final JsonNode archives = call("GET", "/data_warehouse?query=fire", null, 200);
        assertEquals(1, archives.get("total").asInt());
        assertEquals(streamId, archives.get("elements").get(0).get("stream_id").asText());
        assertTrue(call("GET", "/data_warehouse/stream/" + streamId + "/config", null, 200).get("enabled").asBoolean());

        // From T10 to T11 the rows are a, c and d, which lie in two files because they came in two
        // batches.
        final JsonNode estimate = call("GET", "/data_warehouse/size_estimate?stream_ids=" + streamId + "&from=" + T10 + "&to=" + T11, null, 200);
        assertEquals(3, estimate.get("row_count").asInt());
        assertEquals(2, estimate.get("files_count").asInt());

        // Optimize: bad action and duration refused; compaction merges each hour's two files.
        assertEquals(400, send("POST", "/data_warehouse/stream/" + streamId + "/optimize/shrink", null).statusCode());
        // "shrink" is not an optimize action and "soon" is not a duration, so both are rejected
        // with 400.
        assertEquals(400, send("POST", "/data_warehouse/stream/" + streamId + "/optimize/all?expire_snapshots_older_than=soon", null).statusCode());
        // Four files, two per hour partition. After compaction each hour has one file, so two are
        // left.
        assertEquals(4, dataFiles());
        call("POST", "/data_warehouse/stream/" + streamId + "/optimize/compact-data-files", null, 204);
        progressSettled();
        assertEquals(2, dataFiles());
        // Keeping the last 2 snapshots and expiring any older than zero seconds leaves exactly 2.
        call("POST", "/data_warehouse/stream/" + streamId + "/optimize/expire-snapshots?retain_last_num_snapshots=2&expire_snapshots_older_than=PT0S", null, 204);
        progressSettled();
        assertEquals(2, snapshots());

        // The retrieval's scheduling is behind the licence check.
        final var refused = send("POST", "/data_warehouse/jobs/retrieve?from=" + T10 + "&to=" + T11, Map.of("stream_ids", List.of(streamId)));
        // The retrieve request fails with 500, and no retrieval trigger for the stream is stored.
        assertEquals(500, refused.statusCode());
        assertTrue(get(org.zennoren.scheduler.DBJobTriggerService.class)
                .findByQuery(com.mongodb.client.model.Filters.and(com.mongodb.client.model.Filters.eq("data.type", DataWarehouseRetrievalJob.TYPE_NAME), com.mongodb.client.model.Filters.eq("data.stream_id", streamId))).isEmpty());

        // Deletion: a range without both ends refused; a partial hour fails; a whole hour goes in one snapshot.
        assertEquals(400, send("POST", "/data_warehouse/jobs/delete?from=" + T10, Map.of("stream_ids", List.of(streamId))).statusCode());
        // A range with only a start is rejected with 400. A 30-minute range is accepted with 202,
        // but the job ends in ERROR because it does not cover a whole hour.
        call("POST", "/data_warehouse/jobs/delete?from=" + T10 + "&to=" + T10.plusSeconds(1800), Map.of("stream_ids", List.of(streamId)), 202);
        final JsonNode failed = progressSettled();
        assertTrue(failed.toString().contains("\"status\":\"ERROR\""), failed.toString());
        final int before = snapshots();
        // T10 up to one microsecond before T11 covers the whole first hour, so it is deleted in
        // one new snapshot. Of the 5 records only b and e remain, so the count drops to 2.
        call("POST", "/data_warehouse/jobs/delete?from=" + T10 + "&to=" + T11.minusNanos(1000), Map.of("stream_ids", List.of(streamId)), 202);
        progressSettled();
        assertEquals(before + 1, snapshots());
        await(() -> recordCount(), 2L);

        // Full delete without a range drops the table, and then its namespace as well.
        call("POST", "/data_warehouse/jobs/delete?full_delete=true", Map.of("stream_ids", List.of(streamId)), 202);
        progressSettled();
        await(() -> table() == null, true);
        final var catalog = get(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow();
        assertFalse(catalog.namespaceExists(IcebergTableProvider.tableIdentifier(streamId).namespace()));
    }

    private static JobTriggerStatus awaitEnd(JobTriggerDto trigger) throws InterruptedException {
        return awaitEnd(trigger, JobTriggerStatus.COMPLETE);
    }

    private static JobTriggerStatus awaitEnd(JobTriggerDto trigger, JobTriggerStatus expected) throws InterruptedException {
        final var triggers = get(DBJobTriggerService.class);
        return await(() -> {
            final JobTriggerStatus status = triggers.get(trigger.id()).orElseThrow().status();
            // RUNNABLE and RUNNING map to null, so await keeps polling until a final status and
            // then asserts it equals the expected one.
            return Set.of(JobTriggerStatus.RUNNABLE, JobTriggerStatus.RUNNING).contains(status) ? null : status;
        }, expected);
    }

    /** A retrieval of the retrieved stream from T10 to the given end, made as the (licence-gated) service makes it. */
    private static JobTriggerDto startRetrieval(Instant end) {
        // Creates the trigger directly in the trigger store, finding or creating the job
        // definition first. This skips the REST call that is refused above. The inclusion type is
        // BOTH.
        final var definition = get(DBCustomJobDefinitionService.class).findOrCreate(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        final CatalogEntry entry = get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).orElseThrow();
        return get(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME).jobDefinitionId(definition.id())
                .data(DataWarehouseRetrievalJob.Data.create(entry.icebergTableIdentifier(), entry.lastKnownStreamTitle(), T10, end,
                        retrievedStreamId, IcebergFilter.InclusionType.BOTH))
                .schedule(OnceJobSchedule.create()).build());
    }

    @Test
    void retrievalIndexesTheRangeIntoARestoredIndex() throws Exception {
        // T10 to T11 covers p1 and p2 but not p3, so 2 documents, "one" and "two", are restored.
        awaitEnd(startRetrieval(T11));

        final var history = get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).orElseThrow().restoreHistory();
        assertEquals(1, history.size());
        assertEquals(2, history.get(0).restoredDocuments());
        final String index = history.get(0).restoreIndices().get(0).indexName();
        final Indices indices = get(Indices.class);
        assertEquals(List.of("one", "two"), indices.documents(index).stream().map(d -> (String) d.get("message")).sorted().toList());
        assertTrue(indices.isReadOnly(index));

        final JsonNode archive = call("GET", "/data_warehouse/stream/" + retrievedStreamId + "/archive", null, 200);
        assertEquals(history.get(0).id(), archive.get("restore_history").get(0).get("id").asText());
        // Deleting the operation over REST removes its restored index and its history entry.
        call("DELETE", "/data_warehouse/archive/" + retrievedStreamId + "/retrieved/" + history.get(0).id(), null, 204);
        assertFalse(indices.exists(index));
        assertEquals(List.of(), get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).orElseThrow().restoreHistory());

        // An operation without restored indices leaves the history too.
        get(DataWarehouseCatalogService.class).addRestoreOperation(retrievedStreamId, new CatalogEntry.RestoreOperation("op-empty", List.of(), T10, T11, T11, 0, 0, true));
        // An operation whose list of restored indices is empty can be deleted the same way.
        call("DELETE", "/data_warehouse/archive/" + retrievedStreamId + "/retrieved/op-empty", null, 204);
        assertEquals(List.of(), get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).orElseThrow().restoreHistory());
    }

    /** Retrieves the retrieved stream's three records, one per batch; returns restored documents, index failures and indexed documents. */
    private static List<Long> retrieve(JobTriggerStatus expected) throws Exception {
        // Each call resets the counter, stores the trigger id for the hook and reads the first
        // history entry. It then deletes that entry, so the next call again finds its own
        // operation at index 0. The range from T10 to T11 plus one hour covers all three Proxy
        // records.
        bulkCalls.set(0);
        final JobTriggerDto trigger = startRetrieval(T11.plusSeconds(3600));
        runningTrigger = trigger.id();
        awaitEnd(trigger, expected);
        final var operation = get(DataWarehouseCatalogService.class).findByStreamId(retrievedStreamId).orElseThrow().restoreHistory().get(0);
        final long indexed = get(Indices.class).documents(operation.restoreIndices().get(0).indexName()).size();
        call("DELETE", "/data_warehouse/archive/" + retrievedStreamId + "/retrieved/" + operation.id(), null, 204);
        return List.of(operation.restoredDocuments(), operation.indexFailures(), indexed);
    }

    @Test
    void retrievalCancelledOrFailingCountsOnlyIndexedDocuments() throws Exception {
        final JsonNode config = call("GET", "/data_warehouse/config", null, 200);
        try {
            // Cancelled during the first bulk call: the second, full batch is never sent.
            restart(((ObjectNode) config.deepCopy()).put("retrieval_bulk_batch_size", 1));
            // With a batch size of 1 each record goes in its own bulk call. Cancelling during call
            // 1 still lets that call finish, giving 1 restored and 1 indexed, and no later batch
            // is sent.
            beforeBulk = call -> {
                if (call == 1) {
                    get(DataWarehouseService.class).cancelJob(runningTrigger);
                }
            };
            assertEquals(List.of(1L, 0L, 1L), retrieve(JobTriggerStatus.CANCELLED));

            // In parallel: cancelled while the second batch's bulk call still runs, which ends before the count.
            restart(((ObjectNode) config.deepCopy()).put("retrieval_bulk_batch_size", 1).put("parallel_retrieval_enabled", true).put("retrieval_inflight_requests", 1));
            // One request in flight: call 1 waits 300 ms and then cancels, while call 2, waiting
            // 500 ms, is already running. Call 2 finishes before the count, so 2 are restored and
            // indexed and the third batch never goes.
            beforeBulk = call -> {
                Thread.sleep(call == 1 ? 300 : 500);
                if (call == 1) {
                    get(DataWarehouseService.class).cancelJob(runningTrigger);
                }
            };
            assertEquals(List.of(2L, 0L, 2L), retrieve(JobTriggerStatus.CANCELLED));

            // In parallel: a bulk call that throws fails its batch, and the retrieval goes on.
            beforeBulk = call -> {
                // The parallel config from the last restart still holds. Call 1 throws, so its
                // batch counts as 1 index failure, calls 2 and 3 index 2 documents, and the job
                // completes.
                if (call == 1) {
                    throw new IllegalStateException("search cluster unreachable");
                }
            };
            assertEquals(List.of(2L, 1L, 2L), retrieve(JobTriggerStatus.COMPLETE));
        } finally {
            // Resetting the hook and the config keeps later tests free of sleeps, failures and
            // small batches.
            beforeBulk = call -> { };
            restart(config);
        }
    }

    private static long dataFiles(String stream) throws Exception {
        // Loaded fresh from the active catalog, so no refresh is needed, but a missing table
        // throws here.
        final Table table = get(DataWarehouseRuntimeService.class).activeCatalog().orElseThrow().loadTable(IcebergTableProvider.tableIdentifier(stream));
        try (var tasks = table.newScan().planFiles()) {
            return com.google.common.collect.Iterables.size(tasks);
        }
    }

    @Test
    void optimizeOfAStreamWithoutEntryAndFullSync() throws Exception {
        final var catalog = get(DataWarehouseCatalogService.class);
        final var streams = get(StreamService.class);
        final String orphaned = streams.create("Orphaned");
        final String live = streams.create("Live");
        final String dropped = streams.create("Dropped");
        call("POST", "/data_warehouse/stream/config/enable", Map.of("stream_ids", List.of(orphaned, live, dropped), "enabled", true), 204);
        // Waiting for a count of 1 and then 2 after each send keeps the two messages in separate
        // commits, so the table has two data files.
        for (String id : List.of("o1", "o2")) {
            send(List.of(new FilteredMessage(new Message(Map.of("_id", id, "message", id, "timestamp", T10.toString())), Map.of("data-warehouse", Set.of(orphaned)))));
            await(() -> catalog.findByStreamId(orphaned).map(CatalogEntry::recordCount).orElse(null), id.equals("o1") ? 1L : 2L);
        }

        // A manual optimize for a stream that has no catalog entry optimizes no table.
        final var definition = get(DBCustomJobDefinitionService.class).findOrCreate(DataWarehouseOptimizeJob.DEFINITION_INSTANCE);
        // The optimize job completes, and the orphaned stream's table still has both files, so no
        // table was compacted.
        awaitEnd(get(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseOptimizeJob.TYPE_NAME).jobDefinitionId(definition.id())
                .data(DataWarehouseOptimizeJob.Data.builder().action(DataWarehouseOptimizeJob.Action.COMPACT_DATA_FILES).streamId("removed-stream").build())
                .schedule(OnceJobSchedule.create()).build()));
        assertEquals(2, dataFiles(orphaned));

        // Full sync at the restart: a live entry without a table keeps its restore history, an entry whose table
        // is gone from the backend loses its identifier, and a table whose archiving config was deleted stops nothing.
        final var operation = new CatalogEntry.RestoreOperation("op-live", List.of(), T10, T11, T11, 0, 0, false);
        catalog.addRestoreOperation(live, operation);
        final JsonNode config = call("GET", "/data_warehouse/config", null, 200);
        // Registers a catalog entry for dropped, pointing to a table the backend does not have.
        catalog.populateCatalogFromIcebergTables(List.of(new TableInfo(IcebergTableProvider.tableIdentifier(dropped),
                new NamespaceMetadata(config.get("active_backend").asText()), null)));
        get(MongoConnection.class).getMongoDatabase().getCollection(DataWarehouseConfigurationService.COLLECTION_NAME)
                .deleteOne(Filters.eq("stream_id", orphaned));
        // Before the restart, the orphaned stream's archive config was deleted directly in
        // MongoDB. Changing the batch size forces a restart with a full sync, whose results are
        // checked below.
        restart(((ObjectNode) config.deepCopy()).put("retrieval_bulk_batch_size", 99));
        assertEquals(List.of(operation), catalog.findByStreamId(live).orElseThrow().restoreHistory());
        assertNull(catalog.findByStreamId(dropped).orElseThrow().icebergTableIdentifier());
        assertEquals(IcebergTableProvider.tableIdentifier(orphaned), catalog.findByStreamId(orphaned).orElseThrow().icebergTableIdentifier());
        // Restarting with the original config puts back the default settings for the other tests.
        restart(config);
    }

    @Test
    void archiveAndWarehouseTriggersForAUser() throws Exception {
        final var handler = get(ArchivingJobResourceHandler.class);
        final UserContext admin = new UserContext(null);
        final UserContext creator = new UserContext(null) {
            @Override
            public boolean isPermitted(String permission) {
                // This context is permitted only "archive:create", which is not enough to see any
                // job listed below.
                return permission.equals("archive:create");
            }
        };
        final var definition = get(DBCustomJobDefinitionService.class).findOrCreate(DataWarehouseRetrievalJob.DEFINITION_INSTANCE);
        // One retrieval trigger already COMPLETE and one deletion trigger PAUSED. The deletion
        // trigger uses the retrieval definition's id.
        final JobTriggerDto done = get(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseRetrievalJob.TYPE_NAME).jobDefinitionId(definition.id()).status(JobTriggerStatus.COMPLETE)
                .data(DataWarehouseRetrievalJob.Data.create(IcebergTableProvider.tableIdentifier("x"), "x", T10, T11, "x", IcebergFilter.InclusionType.BOTH))
                .schedule(OnceJobSchedule.create()).build());
        final JobTriggerDto paused = get(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .jobDefinitionType(DataWarehouseDeletionJob.TYPE_NAME).jobDefinitionId(definition.id()).status(JobTriggerStatus.PAUSED)
                .data(DataWarehouseDeletionJob.Data.create(List.of(IcebergTableProvider.tableIdentifier("x")), T10, T11, false))
                .schedule(OnceJobSchedule.create()).build());

        assertTrue(handler.listAllJobs(admin).stream().map(JobTriggerDto::id).toList().containsAll(List.of(done.id(), paused.id())));
        assertEquals(List.of(), handler.listAllJobs(creator));
        assertTrue(handler.getJob(admin, paused.id()).isPresent());
        assertEquals(DataWarehouseDeletionJob.class.getName(), handler.getTriggerDetails(paused).systemJobName());

        // The REST delete answers 202 and marks the paused trigger as cancelled.
        call("DELETE", "/data_warehouse/jobs/" + paused.id(), null, 202);
        assertTrue(get(DBJobTriggerService.class).get(paused.id()).orElseThrow().isCancelled());
        // Acknowledging the cancelled trigger affects 0 triggers, and the completed one 1. After
        // that the completed trigger can no longer be found.
        assertEquals(0, handler.acknowledgeJob(admin, paused.id()));
        assertEquals(1, handler.acknowledgeJob(admin, done.id()));
        assertTrue(handler.getJob(admin, done.id()).isEmpty());

        final var restore = get(ArchivingJobHandler.class).createRestoreJob("a1", "000000000000000000000000",
                org.zennoren.plugins.archive.metadata.IndexArchiveMetadata.builder().archiveId("a1").indexName("logs_1").documentCount(0)
                        .createdAt(org.joda.time.DateTime.now()).creationDuration(org.joda.time.Duration.ZERO)
                        .timestampMin(org.joda.time.DateTime.now()).timestampMax(org.joda.time.DateTime.now())
                        .idMappings(org.zennoren.plugins.archive.metadata.IdMappings.create(Map.of())).histogramBucketSize(0)
                        .indexSize(0).indexShardCount(0).build());
        // A restore job for an index archive uses the archive restore definition and gets the
        // description checked below.
        assertEquals(ArchiveExecutionJob.RESTORE_DEFINITION_INSTANCE.id(), restore.jobDefinitionId());
        assertEquals("Archive ARCHIVE_RESTORE Job", handler.getTriggerDetails(restore).description());
    }

    @Test
    void runtimeStartupErrorIsNotifiedAndResolvedOnRestart() throws Exception {
        final var notifications = get(org.graylog2.notifications.NotificationService.class);
        final Supplier<Boolean> startupError = () -> notifications.all().stream()
                .anyMatch(n -> n.getKey().startsWith("DATA_WAREHOUSE_RUNTIME_STARTUP_ERROR"));
        final Path tables = dir.resolve("fs").resolve("streams");
        final Path moved = dir.resolve("moved");
        final JsonNode config = call("GET", "/data_warehouse/config", null, 200);
        // Moving the "streams" dir out of the backend path means the next runtime start cannot
        // load the tables. The finally block moves it back even if an assertion fails.
        Files.move(tables, moved);
        try {
            // A config change restarts the runtime, which can't load the tables now.
            call("PUT", "/data_warehouse/config", ((com.fasterxml.jackson.databind.node.ObjectNode) config.deepCopy()).put("retrieval_bulk_batch_size", 100), 200);
            // The startup error notification appears, and no catalog is active.
            await(startupError, true);
            assertTrue(get(DataWarehouseRuntimeService.class).activeCatalog().isEmpty());
        } finally {
            Files.move(moved, tables);
        }
        // Putting the original config back restarts the runtime again. The notification is then
        // resolved and a catalog becomes active.
        call("PUT", "/data_warehouse/config", config, 200);
        await(startupError, false);
        await(() -> get(DataWarehouseRuntimeService.class).activeCatalog().isPresent(), true);
    }
}
