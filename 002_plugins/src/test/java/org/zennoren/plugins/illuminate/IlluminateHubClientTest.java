/*
 * Exercises the Illuminate hub client against a local hub server that serves a file tree written
 * to a temporary directory. Setup writes an index with three entries, one bundle file and one
 * release-notes file, then starts a host whose settings point the client at that server. All tests
 * share that server and host, which are closed after the last test. The tests check which entries
 * a client without a licence sees, that prerelease entries appear only with the feature flag on,
 * and that a bundle the hub lacks raises the client's own exception.
 */
package org.zennoren.plugins.illuminate;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.joschi.jadconfig.util.Duration;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import okhttp3.OkHttpClient;

import org.graylog2.Configuration;
import org.graylog2.featureflag.FeatureFlags;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClient;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClientException;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClientImpl;
import org.zennoren.plugins.illuminate.illuminatehub.model.BundleIndexEntry;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.stubs.host.HostStart;
import org.zennoren.stubs.hub.HubServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IlluminateHubClientTest {
    /**
     * Content of the only bundle file on the hub; the first test compares the downloaded stream
     * with these bytes.
     */
    private static final byte[] BUNDLE = "bundle bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    static Path hubDir;
    private static HubServer hub;
    private static HostStart host;

    @BeforeAll
    static void start() throws Exception {
        // Three entries, each removable by a different filter: a released OPEN, a prerelease OPEN
        // and a released STANDARD_SECURITY bundle.
        Files.writeString(hubDir.resolve("index.json"), """
                {"bundles": [
                  {"version": "1.0.0", "type": "OPEN", "prerelease": false},
                  {"version": "1.1.0-rc.1", "type": "OPEN", "prerelease": true},
                  {"version": "1.0.0", "type": "STANDARD_SECURITY", "prerelease": false}]}""");
        // Only the OPEN bundle of 1.0.0 gets a file, under its version directory; the first test
        // expects its download to return exactly these bytes.
        Files.createDirectories(hubDir.resolve("1.0.0"));
        Files.write(hubDir.resolve("1.0.0/open"), BUNDLE);
        Files.createDirectories(hubDir.resolve("release-notes"));
        Files.writeString(hubDir.resolve("release-notes/1.0.0"), "{\"version\": \"1.0.0\", \"release_notes\": \"First.\"}");
        // The settings below take the server's address from baseUri rather than from a fixed port.
        hub = new HubServer(hubDir, 0);
        final Properties settings = new Properties();
        settings.setProperty("illuminate_hub_base_uri", hub.baseUri().toString());
        settings.setProperty("illuminate_hub_index_base", "index.json");
        settings.setProperty("illuminate_hub_http_connect_timeout", "5s");
        // No setting makes the stand-in a cloud host, whose hub client would skip the licence check.
        settings.setProperty("is_cloud", "true");
        host = HostStart.start(settings);
    }

    @AfterAll
    static void stop() {
        host.close();
        hub.close();
    }

    @Test
    void withoutLicenseListsAndFetchesOnlyOpenBundles() throws Exception {
        final IlluminateHubClient client = host.injector().getInstance(IlluminateHubClient.class);

        // With no licence in the host, the expected index shrinks from three entries to one: both
        // the prerelease and the STANDARD_SECURITY entries are dropped.
        assertFalse(client.hasValidLicense());
        assertEquals(1, client.getIndex().bundles().size());
        final BundleIndexEntry entry = client.getIndex().bundles().get(0);
        assertEquals("1.0.0", entry.version());
        assertEquals(BundleIndexEntry.Type.OPEN, entry.type());
        // The requested version carries a build suffix, yet the expected bytes are those of the
        // 1.0.0 file, so the suffix must not change which file the client fetches.
        try (var in = client.getBundle("1.0.0+build.7")) {
            assertArrayEquals(BUNDLE, in.readAllBytes());
        }
        assertEquals("First.", client.getReleaseNotes("1.0.0").releaseNotes());
        // buildRequest is reached through the implementation type; an unlicensed request must
        // carry no header whose name contains License.
        assertTrue(((IlluminateHubClientImpl) client).buildRequest(hub.baseUri().toURL()).headers().names().stream()
                .noneMatch(name -> name.contains("License")));
    }

    @Test
    void prereleasesOnlyWithTheFeatureFlag() {
        // Built by hand, not taken from the injector, so the feature flag can be switched on; the
        // timeout and index name match the settings given in start.
        final IlluminateHubClientImpl client = new IlluminateHubClientImpl(
                new FeatureFlags(Map.of(IlluminateHubClientImpl.FEATURE_FLAG, "on")),
                host.injector().getInstance(Configuration.class), host.injector().getInstance(LicenseManager.class),
                host.injector().getInstance(ObjectMapper.class), new OkHttpClient(),
                hub.baseUri(), Duration.seconds(5), "index.json");

        // Two entries: the released and the prerelease OPEN bundles, while the STANDARD_SECURITY
        // entry stays hidden without a licence.
        assertEquals(2, client.getIndex().bundles().size());
    }

    @Test
    void missingBundleIsAClientError() {
        final IlluminateHubClient client = host.injector().getInstance(IlluminateHubClient.class);

        // No 9.9.9 directory exists on the hub, so the download must fail with the client's
        // exception rather than return a stream.
        assertThrows(IlluminateHubClientException.class, () -> client.getBundle("9.9.9"));
    }
}
