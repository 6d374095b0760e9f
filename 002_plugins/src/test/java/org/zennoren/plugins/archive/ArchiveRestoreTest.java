/*
 * Integration tests of archive restore against a started host. A local archive backend is
 * registered once, and each test writes an archive's segment files into the backend directory and
 * builds matching metadata. A restore then runs either through the scheduler, with a RUNNABLE
 * trigger polled until it ends, or directly on the test thread through ArchiveRestoreJob.Factory,
 * with a PAUSED trigger. The checks cover the restored documents, read-only state, mapping and
 * index range, the job endpoints' listing, cancel, acknowledge and 404 answers, JSON round trips,
 * and the ERROR and CANCELLED outcomes. The host, backend and temp directory are static and
 * shared, so each test uses its own archive id and index name.
 */
package org.zennoren.plugins.archive;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.mongodb.client.model.Filters;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.graylog2.audit.AuditEventSender;
import org.graylog2.database.MongoCollections;
import org.graylog2.indexer.IndexSetRegistry;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.Indices;
import org.graylog2.indexer.ranges.CreateNewSingleIndexRangeJob;
import org.graylog2.indexer.ranges.IndexRange;
import org.graylog2.indexer.ranges.IndexRangeService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.system.jobs.SystemJobManager;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.archive.backends.ArchiveBackendConfig;
import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.indexer.ArchiveIndexSetProvider;
import org.zennoren.plugins.archive.indexer.IndexTools;
import org.zennoren.plugins.archive.job.ArchiveExecutionJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchivingJobHandler;
import org.zennoren.plugins.archive.metadata.IdMappings;
import org.zennoren.plugins.archive.metadata.IndexArchiveMetadata;
import org.zennoren.plugins.archive.metadata.IndexArchiveSegment;
import org.zennoren.plugins.archive.metadata.dto.ArchiveMetadataDTOV4;
import org.zennoren.plugins.archive.metadata.dto.ArchiveSegmentDTOV3;
import org.zennoren.plugins.archive.metadata.dto.IdMappingsDTOV1;
import org.zennoren.scheduler.DBJobTriggerService;
import org.zennoren.scheduler.JobExecutionContext;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.JobTriggerDto;
import org.zennoren.scheduler.JobTriggerStatus;
import org.zennoren.scheduler.schedule.OnceJobSchedule;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArchiveRestoreTest {
    /**
     * Base time for archive contents. The segment documents run from T0 to T0 plus 1h59m, while
     * the metadata declares timestampMin T0 and timestampMax T0 plus 2h.
     */
    private static final DateTime T0 = new DateTime(2024, 3, 1, 10, 0, DateTimeZone.UTC);
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Static, so JUnit creates one directory for the whole class. It is the shared backend's
     * storage root, and each archive() call adds a subdirectory to it.
     */
    @TempDir
    static Path backendDir;
    private static HostStart host;
    private static ArchiveBackendConfig backend;

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        // Port 0 lets the operating system pick a free port; the tests reach the host through
        // host.apiUri().
        settings.setProperty("http_port", "0");
        host = HostStart.start(settings);
        final var collection = host.injector().getInstance(MongoCollections.class)
                .collection(ArchiveBackendFactory.COLLECTION_NAME, ArchiveBackendConfig.class);
        // The config is read back by its title so that backend holds the stored copy, whose id()
        // the triggers and job data refer to.
        collection.insertOne(ArchiveBackendConfig.create(null, "local", backendDir.toString()));
        backend = collection.find(Filters.eq("title", "local")).first();
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /** An archive of the given index with two segments, one plain and one gzipped, two documents each. */
    private static IndexArchiveMetadata archive(String archiveId, String indexName) throws Exception {
        // createDirectories accepts an existing directory, and writeString truncates existing
        // files, so repeating an archive id rewrites its segments.
        final Path dir = Files.createDirectories(backendDir.resolve(archiveId));
        Files.writeString(dir.resolve("segment-0.json"),
                "{\"_id\":\"a\",\"message\":\"one\",\"timestamp\":\"2024-03-01 10:00:00.000\",\"streams\":[\"s1\"]}\n"
                        + "{\"_id\":\"b\",\"message\":\"two\",\"timestamp\":\"2024-03-01 10:30:00.000\",\"streams\":[\"s1\"]}\n");
        // try-with-resources closes the gzip stream, which writes the gzip trailer; the file is
        // only complete for the restore once the stream is closed.
        try (var out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("segment-1.json.gz")))) {
            out.write(("{\"_id\":\"c\",\"message\":\"three\",\"timestamp\":\"2024-03-01 11:00:00.000\"}\n"
                    + "{\"_id\":\"d\",\"message\":\"four\",\"timestamp\":\"2024-03-01 11:59:00.000\"}\n").getBytes());
        }
        // The metadata mirrors the files above. documentCount 4 matches the four lines written.
        // The stream histogram counts 2 for s1 in the T0 bucket of 3600 seconds, matching the two
        // segment-0 documents that carry s1. The restored index is later expected to carry this
        // indexMapping.
        return IndexArchiveMetadata.builder()
                .archiveId(archiveId)
                .indexName(indexName)
                .documentCount(4)
                .createdAt(T0.plusDays(1))
                .creationDuration(Duration.standardSeconds(3))
                .timestampMin(T0)
                .timestampMax(T0.plusHours(2))
                .idMappings(IdMappings.create(Map.of("s1", "Stream one")))
                .histogramBucketSize(3600)
                .addStreamHistogram(Map.of(T0, Map.of("s1", 2L)))
                .addSegments(Set.of(IndexArchiveSegment.create("segment-0.json", 100, "none"),
                        IndexArchiveSegment.create("segment-1.json.gz", 80, "gzip")))
                .indexSize(1024)
                .indexShardCount(1)
                .indexMapping("{\"properties\":{\"message\":{\"type\":\"text\"}}}")
                .build();
    }

    /** A restore trigger; a paused one is left alone by the scheduler loop, for running the job directly. */
    private static JobTriggerDto trigger(IndexArchiveMetadata metadata, JobTriggerStatus status) {
        // Stores the trigger through DBJobTriggerService and returns the DTO whose id() later
        // lookups use. The job data carries the backend id, archive id, full metadata and the
        // ARCHIVE_RESTORE action.
        return host.injector().getInstance(DBJobTriggerService.class).create(JobTriggerDto.builder()
                .status(status)
                .jobDefinitionType(ArchiveExecutionJob.TYPE_NAME)
                .jobDefinitionId(ArchiveExecutionJob.RESTORE_DEFINITION_INSTANCE.id())
                .data(ArchiveExecutionJob.Data.create(backend.id(), metadata.archiveId(), metadata, ArchiveExecutionJob.Action.ARCHIVE_RESTORE))
                .schedule(OnceJobSchedule.create())
                .build());
    }

    /**
     * Runs the restore synchronously on the test thread. It returns the status that run() reports,
     * not the status stored on the trigger.
     */
    private static JobTriggerStatus runDirectly(ArchiveRestoreJob.Factory factory, JobTriggerDto trigger, IndexArchiveMetadata metadata) {
        final var ctx = JobExecutionContext.create(trigger, new java.util.concurrent.atomic.AtomicBoolean(true),
                host.injector().getInstance(DBJobTriggerService.class));
        return factory.create(backend, ctx).run(metadata);
    }

    /**
     * Polls the stored trigger every 100 ms, at most 100 times (about 10 s), until it is COMPLETE
     * or ERROR. On timeout it returns the last status seen, so the caller's assertEquals fails
     * with that status instead of hanging.
     */
    private static JobTriggerStatus awaitEnd(JobTriggerDto trigger) throws InterruptedException {
        final var triggers = host.injector().getInstance(DBJobTriggerService.class);
        JobTriggerStatus status = trigger.status();
        for (int i = 0; i < 100 && status != JobTriggerStatus.COMPLETE && status != JobTriggerStatus.ERROR; i++) {
            Thread.sleep(100);
            status = triggers.get(trigger.id()).orElseThrow().status();
        }
        return status;
    }

    /**
     * Sends a request without a body to /scheduler/jobs. path is empty for the list, or "/" plus
     * an id with an optional suffix such as /acknowledge.
     */
    private static HttpResponse<String> jobs(String method, String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(
                URI.create(host.apiUri() + "/scheduler/jobs" + path)).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void restoreJobsOnTheHostsJobEndpoints() throws Exception {
        final IndexArchiveMetadata metadata = archive("a6", "logs_10");
        // Goes through the job handler and relies on the scheduler to run the job to COMPLETE.
        final JobTriggerDto done = host.injector().getInstance(ArchivingJobHandler.class).createRestoreJob("a6", backend.id(), metadata);
        // Paused, so the scheduler leaves it waiting; it serves as an unfinished trigger for the
        // DELETE below.
        final JobTriggerDto waiting = trigger(archive("a7", "logs_11"), JobTriggerStatus.PAUSED);
        assertEquals(JobTriggerStatus.COMPLETE, awaitEnd(done));

        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode listed = mapper.readTree(jobs("GET", "").body());
        // The list is a JSON array that may hold other tests' triggers, so this job is picked out
        // by its trigger id.
        final JsonNode job = java.util.stream.StreamSupport.stream(listed.spliterator(), false)
                .filter(j -> j.at("/trigger/id").asText().equals(done.id())).findFirst().orElseThrow();
        assertEquals("a6", job.at("/trigger/data/archive_id").asText());
        assertEquals("Archive ARCHIVE_RESTORE Job", job.at("/details/description").asText());
        // The info text reports the archive's document count (4) and the source index name
        // logs_10.
        assertEquals("Restored 4 documents from archived index: logs_10", job.at("/details/info").asText());
        assertEquals(done.id(), mapper.readTree(jobs("GET", "/" + done.id()).body()).at("/trigger/id").asText());

        // Deleting the trigger cancels it rather than removing it: the stored trigger is still
        // found and reports isCancelled().
        assertEquals(200, jobs("DELETE", "/" + waiting.id()).statusCode());
        assertTrue(host.injector().getInstance(DBJobTriggerService.class).get(waiting.id()).orElseThrow().isCancelled());
        // Acknowledging the finished job reports one acknowledged trigger. The job then drops out
        // of the list, and fetching it by id answers 404.
        assertEquals(1, mapper.readTree(jobs("POST", "/" + done.id() + "/acknowledge").body()).get("acknowledged").asInt());
        assertFalse(jobs("GET", "").body().contains(done.id()));
        assertEquals(404, jobs("GET", "/" + done.id()).statusCode());
        // A well-formed id with no matching trigger answers 404 on DELETE.
        assertEquals(404, jobs("DELETE", "/0123456789abcdef01234567").statusCode());
    }

    /**
     * Asks IndexTools for the name the restored copy of indexName gets within the archive index
     * set; throws NoSuchElementException if no archive index set exists.
     */
    private static String restoredName(String indexName) {
        final var indexSet = host.injector().getInstance(ArchiveIndexSetProvider.class).get().orElseThrow();
        return host.injector().getInstance(IndexTools.class).restoredIndexName(indexName, indexSet);
    }

    @Test
    void metadataIsCopiedAndTravelsAsJsonInTriggerData() throws Exception {
        final IndexArchiveMetadata metadata = archive("json", "logs_1");
        // toBuilder copies every property, so changing only indexName keeps the segments equal
        // while the two metadata values differ.
        final IndexArchiveMetadata copy = metadata.toBuilder().indexName("logs_2").build();
        assertEquals("logs_2", copy.indexName());
        assertEquals(metadata.segments(), copy.segments());
        assertFalse(metadata.equals(copy));

        final ObjectMapper mapper = host.injector().getInstance(ObjectMapper.class);
        final var data = ArchiveExecutionJob.Data.create("b1", "json", metadata, ArchiveExecutionJob.Action.ARCHIVE_RESTORE);
        // Serialises the job data and reads it back as the JobTriggerData supertype. Equality
        // shows that the concrete type and the embedded metadata survive the JSON round trip.
        final JobTriggerData read = mapper.readValue(mapper.writeValueAsString(data), JobTriggerData.class);
        assertEquals(data, read);

        // A version-4 DTO with a source histogram must also round-trip unchanged through the
        // host's ObjectMapper.
        final ArchiveMetadataDTOV4 dto = ArchiveMetadataDTOV4.builder()
                .archiveId("json").indexName("logs_1").documentCount(4).createdAt(T0).creationDuration(Duration.ZERO)
                .timestampMin(T0).timestampMax(T0).idMappings(IdMappingsDTOV1.create(Map.of("s1", "Stream one")))
                .histogramBucketSize(60).addSourceHistogram(ImmutableMap.of(T0, ImmutableMap.of("host", 4L)))
                .addSegments(Set.of(ArchiveSegmentDTOV3.create("segment-0.json", 100, "none")))
                .indexSize(1).indexShardCount(1).build();
        assertEquals(dto, mapper.readValue(mapper.writeValueAsString(dto), ArchiveMetadataDTOV4.class));
    }

    @Test
    void restoreTriggerRunsThroughTheSchedulerToComplete() throws Exception {
        final IndexArchiveMetadata metadata = archive("a1", "logs_5");
        // RUNNABLE, so the scheduler loop picks the trigger up; awaitEnd waits for COMPLETE.
        assertEquals(JobTriggerStatus.COMPLETE, awaitEnd(trigger(metadata, JobTriggerStatus.RUNNABLE)));

        final String index = restoredName("logs_5");
        // Restored names add the restored-archive- prefix, so logs_5 becomes
        // restored-archive-logs_5.
        assertEquals("restored-archive-logs_5", index);
        final Indices indices = host.injector().getInstance(Indices.class);
        // All four documents from both segments, plain and gzipped, are restored. Sorting the
        // messages makes the check independent of restore order.
        assertEquals(List.of("four", "one", "three", "two"),
                indices.documents(index).stream().map(d -> (String) d.get("message")).sorted().toList());
        assertTrue(indices.isReadOnly(index));
        assertEquals(Map.of("properties", Map.of("message", Map.of("type", "text"))), indices.getIndexMapping(index).orElseThrow());

        // The range may not exist yet when the trigger completes, so it is polled every 100 ms for
        // up to about 5 s. If it never appears, range stays null and the next assertion throws
        // NullPointerException.
        IndexRange range = null;
        for (int i = 0; i < 50 && range == null; i++) {
            Thread.sleep(100);
            range = host.injector().getInstance(IndexRangeService.class).get(index).orElse(null);
        }
        // The range follows the restored documents, not the metadata: it ends at 11:59 (T0 plus
        // 119 minutes, the last document) rather than T0 plus 2h. Its stream ids are those the
        // documents carry. withZone(UTC) makes the comparison with the UTC constant exact.
        assertEquals(T0, range.begin().withZone(DateTimeZone.UTC));
        assertEquals(T0.plusMinutes(119), range.end().withZone(DateTimeZone.UTC));
        assertEquals(List.of("s1"), range.streamIds());
    }

    @Test
    void restoreEndsInErrorOrCancelled() throws Exception {
        final var factory = host.injector().getInstance(ArchiveRestoreJob.Factory.class);
        final Indices indices = host.injector().getInstance(Indices.class);

        // The target index exists already.
        final IndexArchiveMetadata existing = archive("a2", "logs_6");
        indices.create(restoredName("logs_6"), null);
        // These runs use PAUSED triggers so that the scheduler loop does not also start them while
        // the job runs on the test thread.
        assertEquals(JobTriggerStatus.ERROR, runDirectly(factory, trigger(existing, JobTriggerStatus.PAUSED), existing));

        // The backend can't read a segment.
        final IndexArchiveMetadata broken = archive("a3", "logs_7").toBuilder()
                .addSegments(Set.of(IndexArchiveSegment.create("missing.json", 1, "none"))).build();
        // missing.json has no file in the backend directory, so the whole restore ends in ERROR
        // even though both real segments exist.
        assertEquals(JobTriggerStatus.ERROR, runDirectly(factory, trigger(broken, JobTriggerStatus.PAUSED), broken));

        // Cancelled: the index stays writable and gets no range.
        final IndexArchiveMetadata cancelled = archive("a4", "logs_8");
        final JobTriggerDto trigger = trigger(cancelled, JobTriggerStatus.PAUSED);
        // The trigger is cancelled in the database before the job runs, and run() then reports
        // CANCELLED. cancelTriggerByQuery filters on _id, so the string id is converted to an
        // ObjectId.
        host.injector().getInstance(DBJobTriggerService.class).cancelTriggerByQuery(Filters.eq("_id", new org.bson.types.ObjectId(trigger.id())));
        assertEquals(JobTriggerStatus.CANCELLED, runDirectly(factory, trigger, cancelled));
        assertFalse(indices.isReadOnly(restoredName("logs_8")));

        // No archive index set can be had.
        final var noIndexSet = new ArchiveIndexSetProvider(host.injector().getInstance(IndexSetService.class),
                host.injector().getInstance(IndexSetRegistry.class)) {
            @Override
            public synchronized java.util.Optional<org.graylog2.indexer.IndexSet> get() {
                return java.util.Optional.empty();
            }
        };
        final var i = host.injector();
        // Builds ArchiveRestoreJob by hand from the injector's instances, passing noIndexSet where
        // the provider goes. The lambda implements Factory.create(backendConfig, ctx).
        final ArchiveRestoreJob.Factory noIndexSetFactory = (backendConfig, ctx) -> new ArchiveRestoreJob(indices,
                i.getInstance(IndexSetRegistry.class), i.getInstance(IndexTools.class),
                i.getInstance(CreateNewSingleIndexRangeJob.Factory.class), i.getInstance(SystemJobManager.class),
                i.getInstance(AuditEventSender.class), i.getInstance(NodeId.class), noIndexSet,
                i.getInstance(ArchiveBackendFactory.class), i.getInstance(ObjectMapper.class), backendConfig, ctx);
        final IndexArchiveMetadata metadata = archive("a5", "logs_9");
        assertEquals(JobTriggerStatus.ERROR, runDirectly(noIndexSetFactory, trigger(metadata, JobTriggerStatus.PAUSED), metadata));
        // The failed run leaves no restored index behind; restoredName works here because it uses
        // the injector's provider.
        assertFalse(indices.exists(restoredName("logs_9")));
    }
}
