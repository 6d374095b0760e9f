/*
 * Tests the warm-tier repository REST endpoints over HTTP, starting a new host for each test.
 * FailingSnapshotsAdapter is bound as the SnapshotsAdapter, so a test can inspect repositories
 * directly and make chosen snapshots fail. Repositories are of type fs inside the temp directory
 * configured as search_cluster.path_repo. The tests cover create, listing, readiness, repair,
 * update and delete, the refusal cases, and the removal of an index set's failed snapshots.
 */
package org.zennoren.plugins.datatiering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.graylog2.indexer.indexset.IndexSetConfig;
import org.graylog2.indexer.indexset.IndexSetService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.stubs.host.HostStart;

class WarmTierRepositoryResourceTest {
    @TempDir
    Path pathRepo;
    private HostStart host;
    private FailingSnapshotsAdapter cluster;
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeEach
    void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        // The permitted root for fs repositories; a location outside it is refused, as the
        // /etc/outside case shows.
        settings.setProperty("search_cluster.path_repo", pathRepo.toString());
        cluster = new FailingSnapshotsAdapter(pathRepo);
        // Binding this instance lets the test and the endpoints share one cluster state.
        host = HostStart.start(settings, binder -> binder.bind(SnapshotsAdapter.class).toInstance(cluster));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private HttpResponse<String> call(String method, String path, String json) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.apiUri() + "/datatiering/repositories" + path))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Builds an fs repository body by concatenating strings. On PUT the name in the body is
     * ignored, as managesWarmTierRepositories shows.
     */
    private String repository(String name, Path location) {
        return "{\"name\":\"" + name + "\",\"type\":\"fs\",\"settings\":{\"location\":\"" + location + "\"}}";
    }

    @Test
    void managesWarmTierRepositories() throws Exception {
        assertEquals(200, call("POST", "", repository("warm", pathRepo.resolve("warm"))).statusCode());
        assertEquals(200, call("POST", "", repository("spare", pathRepo.resolve("spare"))).statusCode());
        // The fs-paths listing includes the configured path_repo root.
        assertTrue(call("GET", "/fs-paths", null).body().contains(pathRepo.toString()));

        // Removing the spare directory on disk makes the listing report ready false. After repair
        // it reports ready true again, and so does the overall readiness endpoint.
        Files.delete(pathRepo.resolve("spare"));
        assertTrue(call("GET", "", null).body().contains("{\"name\":\"spare\",\"type\":\"fs\",\"ready\":false"));
        assertEquals(204, call("PUT", "/spare/repair", null).statusCode());
        assertTrue(call("GET", "", null).body().contains("{\"name\":\"spare\",\"type\":\"fs\",\"ready\":true"));
        assertTrue(call("GET", "/readiness", null).body().contains("\"ready\":true"));

        // The name in the path decides which repository is updated and the body's name is ignored;
        // only the location changes, to moved.
        assertEquals(200, call("PUT", "/spare", repository("ignored", pathRepo.resolve("moved"))).statusCode());
        assertEquals(pathRepo.resolve("moved").toString(), cluster.getRepository("spare").orElseThrow().settings().get("location"));
        assertEquals(204, call("DELETE", "/spare", null).statusCode());
        assertFalse(cluster.repositoryExists("spare"));
    }

    @Test
    void refusesDuplicatesUnknownNamesAndRepositoriesInUse() throws Exception {
        assertEquals(200, call("POST", "", repository("warm", pathRepo.resolve("warm"))).statusCode());
        final HttpResponse<String> duplicate = call("POST", "", repository("warm", pathRepo.resolve("other")));
        assertEquals(400, duplicate.statusCode());
        // Errors come back as an ApiError JSON body carrying the message.
        assertTrue(duplicate.body().contains("\"message\":\"Repository <warm> already exists!\""));
        assertTrue(duplicate.body().contains("\"type\":\"ApiError\""));
        final HttpResponse<String> unknown = call("PUT", "/unknown", repository("unknown", pathRepo.resolve("u")));
        assertEquals(404, unknown.statusCode());
        assertTrue(unknown.body().contains("\"message\":\"Repository <unknown> not found!\""));
        // Repair and delete on an unknown name answer 404 as well.
        assertEquals(404, call("PUT", "/unknown/repair", null).statusCode());
        assertEquals(404, call("DELETE", "/unknown", null).statusCode());
        // A location outside path_repo is refused with 400.
        assertEquals(400, call("POST", "", repository("outside", Path.of("/etc/outside"))).statusCode());

        // An index set whose hot-warm tiering names warm puts that repository in use, so deleting
        // it is refused and it stays in the cluster.
        host.injector().getInstance(IndexSetService.class).save(IndexSetConfig.builder()
                .title("Firewall").indexPrefix("fw").dataTieringConfig(new HotWarmDataTieringConfig("warm")).build());
        final HttpResponse<String> inUse = call("DELETE", "/warm", null);
        assertEquals(400, inUse.statusCode());
        assertTrue(cluster.repositoryExists("warm"));
    }

    @Test
    void deletesFailedSnapshotsOfAnIndexSet() throws Exception {
        assertEquals(200, call("POST", "", repository("warm", pathRepo.resolve("warm"))).statusCode());
        final IndexSetConfig indexSet = host.injector().getInstance(IndexSetService.class).save(IndexSetConfig.builder()
                .title("Firewall").indexPrefix("fw").dataTieringConfig(new HotWarmDataTieringConfig("warm")).build());
        // fw_1 and web_1 fail on every attempt, while fw_0 succeeds.
        cluster.failures.put("fw_1", -1);
        cluster.failures.put("web_1", -1);
        cluster.createSnapshot("warm", "fw_0");
        cluster.createSnapshot("warm", "fw_1");
        cluster.createSnapshot("warm", "web_1");

        // Only the failed snapshots of the Firewall index set's fw indices are removed, so fw_1
        // goes, while fw_0 and the failed web_1 of another prefix stay. An unknown index set id
        // answers 404.
        assertEquals(204, call("DELETE", "/index_set/" + indexSet.id() + "/failed_snapshot", null).statusCode());
        assertEquals(404, call("DELETE", "/index_set/0123456789abcdef01234567/failed_snapshot", null).statusCode());

        assertEquals(java.util.List.of("fw_0", "web_1"), cluster.getSnapshots("warm").stream().map(Snapshot::name).toList());
    }
}
