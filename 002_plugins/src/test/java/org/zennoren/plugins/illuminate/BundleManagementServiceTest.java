/*
 * Exercises BundleManagementService against a started host. Each test builds an in-memory bundle
 * zip whose metadata declares three processing packs, two spotlight packs and one index, then
 * uploads it. It then checks the stored records, search results, index sets, streams, lookup
 * tables and content pack installations. Installs run in the background, so the tests poll the
 * installation status until an outcome stamped no earlier than the submission time appears. A
 * fresh host is started before each test and closed after it.
 */
package org.zennoren.plugins.illuminate;

import java.io.ByteArrayInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.graylog2.contentpacks.ContentPackService;
import org.graylog2.contentpacks.model.ModelId;
import org.graylog2.indexer.indexset.IndexSetService;
import org.graylog2.indexer.indices.IndicesAdapter;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.bundle.BundleEnabledException;
import org.zennoren.plugins.illuminate.bundle.BundleManagementService;
import org.zennoren.plugins.illuminate.bundle.BundleOperationException;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.plugins.illuminate.installation.status.IlluminateInstallationStatus;
import org.zennoren.plugins.illuminate.rest.PackRecord;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BundleManagementServiceTest {
    /**
     * Metadata template whose only placeholder is the bundle version. Packs win and win2 both need
     * index win-idx, win2 lists core and win as requirements, and spotlight sp-win requires win.
     */
    static final String METADATA = """
            {"bundle": {"id": "illuminate", "version": "%s", "title": "Illuminate"},
             "packs": [{"id": "core", "title": "Core", "is_core": true, "lookup_tables": ["lut-ports"]},
                       {"id": "win", "title": "Windows", "tags": ["windows"], "required_indices": ["win-idx"], "lookup_tables": ["lut-events"]},
                       {"id": "win2", "title": "Windows Sysmon", "required_indices": ["win-idx"], "requirements": ["core", "win"]}],
             "spotlight_packs": [{"id": "sp-core", "title": "Overview", "path": "spotlights/core.json", "is_core": true},
                                 {"id": "sp-win", "title": "Windows Spotlight", "path": "spotlights/win.json", "requirements": ["win"]}],
             "indices": [{"id": "win-idx", "index_set_title": "Windows", "index_set_prefix": "illuminate_win",
                          "index_update_file": "win.json", "stream_title": "Windows events"}]}""";
    /**
     * Content pack template taking an id, a name and a server-version constraint; the constraint
     * lets a test make one spotlight impossible to install.
     */
    static final String CONTENT_PACK = """
            {"v": 1, "id": "%s", "rev": 1, "name": "%s", "constraints": [{"type": "server-version", "version": "%s"}], "entities": []}""";

    private HostStart host;
    private BundleManagementService service;

    /**
     * Only the Windows spotlight gets the caller's server-version constraint, so the core
     * spotlight stays installable; the index update file sits under index_updates/opensearch with
     * the name that win-idx's index_update_file refers to.
     */
    static byte[] bundle(String version, String winServerVersion) {
        return TestBundles.zip(Map.of(
                "metadata.json", METADATA.formatted(version),
                "processing.json", LookupEntityServiceTest.PROCESSING,
                "spotlights/core.json", CONTENT_PACK.formatted("cp-core", "Overview", ">=6.0.0"),
                "spotlights/win.json", CONTENT_PACK.formatted("cp-win", "Windows", winServerVersion),
                "index_updates/opensearch/win.json", "{\"properties\": {\"event_code\": {\"type\": \"keyword\"}}}"));
    }

    @BeforeEach
    void start() throws Exception {
        final Properties settings = new Properties();
        // A zero post-installation status delay lets awaitInstall see each recorded outcome
        // without waiting out that delay.
        settings.setProperty("illuminate_post_installation_status_delay", "0s");
        host = HostStart.start(settings);
        // The service comes from the host's injector, so it works on the same stores that the
        // tests later inspect through other injector lookups.
        service = host.injector().getInstance(BundleManagementService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private BundleRecord upload(String version, String winServerVersion) {
        return service.upload("illuminate-" + version + ".zip", new ByteArrayInputStream(bundle(version, winServerVersion)));
    }

    /** Waits for the install task submitted after the given time to record its outcome. */
    private IlluminateInstallationStatus.PreviousInstall awaitInstall(DateTime submittedAfter) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, roughly ten seconds, before failing the test.
        for (int i = 0; i < 200; i++) {
            final IlluminateInstallationStatus status = service.getInstallationStatus();
            // Requiring installedAt to be no earlier than submittedAfter keeps an earlier
            // install's outcome in the same test from being taken for the new one.
            if (!status.installInProgress() && status.previousInstall() != null && !status.previousInstall().installedAt().isBefore(submittedAfter)) {
                return status.previousInstall();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("The install task did not finish");
    }

    private BundleRecord stored(String version) {
        return service.findBundleByVersion(version).orElseThrow();
    }

    @Test
    void managesUploadedBundles() {
        // The first uploaded bundle becomes enabled, a second upload of the same version is
        // rejected, and later versions arrive disabled.
        assertTrue(upload("1.0.0", ">=6.0.0").enabled());
        assertThrows(BundleOperationException.class, () -> upload("1.0.0", ">=6.0.0"));
        assertFalse(upload("1.10.0", ">=6.0.0").enabled());
        upload("1.2.0", ">=6.0.0");

        // Listing compares versions numerically, so 1.10.0 sorts after 1.2.0 rather than between
        // 1.0.0 and 1.2.0.
        assertEquals(List.of("1.0.0", "1.2.0", "1.10.0"), service.listManagedBundles().stream().map(BundleRecord::version).toList());
        // The lookup key active_bundle resolves to the enabled bundle instead of a literal
        // version.
        assertEquals("1.0.0", service.findBundleByVersion("active_bundle").orElseThrow().version());
        // A tags: query matches the lowercase windows tag despite the capitalised search term, and
        // it matches only the pack that carries the tag.
        assertEquals(List.of("win"), service.searchPacks("1.0.0", "tags:Windows").stream().map(PackRecord::packId).toList());
        // Free text matches titles as well as tags: sp-win and win2 match through their titles.
        assertEquals(List.of("win", "sp-win", "win2"), service.searchPacks("1.0.0", "windows").stream().map(PackRecord::packId).toList());
        // Only win2's title contains sysmon, yet win is also returned; the expected list pins win2
        // first.
        assertEquals(List.of("win2", "win"), ((List<?>) service.searchPaginatedPacks("1.0.0", "sysmon", 1, 10, true).jsonValue().get("packs")).stream()
                .map(p -> ((PackRecord) p).packId()).toList());
        // Five records: three processing packs plus two spotlight packs.
        assertEquals(5, service.getPackRecordList(stored("1.0.0")).size());

        // An enabled bundle cannot be deleted, while the disabled 1.2.0 can.
        assertThrows(BundleEnabledException.class, () -> service.delete("1.0.0"));
        service.delete("1.2.0");
        assertTrue(service.findBundleByVersion("1.2.0").isEmpty());
    }

    @Test
    void installsPacksAndCarriesThemToAnEnabledBundle() throws Exception {
        upload("1.0.0", ">=6.0.0");
        // Taken before submission because installPacksForBundle returns before the background
        // install records its outcome.
        DateTime before = DateTime.now();
        service.installPacksForBundle("1.0.0", new HashSet<>(Set.of("win")), new HashSet<>(Set.of("sp-win")), "token", "admin");
        assertTrue(awaitInstall(before).successful());

        final IndicesAdapter indices = host.injector().getInstance(IndicesAdapter.class);
        final IndexSetService indexSets = host.injector().getInstance(IndexSetService.class);
        // Beside the investigations' index sets that the host start's migration makes.
        final var illuminateIndexSets = indexSets.findAll().stream().filter(c -> c.indexPrefix().startsWith("illuminate")).toList();
        final String indexSetId = illuminateIndexSets.get(0).id();
        // The created index set uses the illuminate_content template type.
        assertEquals("illuminate_content", illuminateIndexSets.get(0).indexTemplateType().orElseThrow());
        // The first index of a new set takes the prefix with suffix _0.
        assertEquals(List.of("illuminate_win_0"), indices.indices("illuminate_win"));
        assertEquals(1, host.injector().getInstance(StreamService.class).loadAllWithIndexSet(indexSetId).size());
        // The events lookup table comes from win's lut-events entry.
        assertTrue(host.injector().getInstance(DBLookupTableService.class).get("events").isPresent());
        BundleRecord bundle = stored("1.0.0");
        assertEquals(List.of("win.json"), bundle.executedIndexUpdates());
        // Flags follow metadata order core, win, win2; only the requested win is enabled, even
        // though core is marked is_core.
        assertEquals(List.of(false, true, false), bundle.packs().stream().map(ProcessingPackRecord::enabled).toList());
        // The core spotlight's content pack is installed alongside the requested sp-win.
        assertEquals(List.of("cp-core", "cp-win"), bundle.spotlightPacks().stream().map(SpotlightPackRecord::contentPackId).toList());

        // A second pack on the same index: the set exists, so it is rotated and the update is not run again.
        before = DateTime.now();
        service.installPacksForBundle("1.0.0", new HashSet<>(Set.of("win2")), new HashSet<>(), "token", "admin");
        assertTrue(awaitInstall(before).successful());
        assertEquals(List.of("illuminate_win_0", "illuminate_win_1"), indices.indices("illuminate_win"));
        // Still one index set, now holding the rotated _1 index.
        assertEquals(1, indexSets.findAll().stream().filter(c -> c.indexPrefix().startsWith("illuminate")).count());
        assertNull(indices.mapping("illuminate_win_1").get("message"));

        upload("1.1.0", ">=6.0.0");
        before = DateTime.now();
        // Enabling a newer bundle also runs an install task, so its outcome is awaited the same
        // way.
        service.enableBundle("1.1.0", "token", "admin");
        assertTrue(awaitInstall(before).successful());
        assertEquals("1.1.0", service.getActiveBundle().orElseThrow().version());
        bundle = stored("1.1.0");
        // Both win and win2 are carried over to the new bundle; core remains off.
        assertEquals(List.of(false, true, true), bundle.packs().stream().map(ProcessingPackRecord::enabled).toList());
        assertTrue(bundle.spotlightPacks().get(1).enabled());
        assertFalse(stored("1.0.0").enabled());
        // Carrying packs over does not create a second stream for the existing index set.
        assertEquals(1, host.injector().getInstance(StreamService.class).loadAllWithIndexSet(indexSetId).size());
    }

    @Test
    void aFailingSpotlightIsDisabledAndRecorded() throws Exception {
        // The >=99.0.0 constraint makes only the Windows spotlight fail, while the core spotlight
        // keeps >=6.0.0.
        upload("1.0.0", ">=99.0.0");
        final DateTime before = DateTime.now();
        service.installPacksForBundle("1.0.0", new HashSet<>(Set.of("win")), new HashSet<>(Set.of("sp-win")), "token", "admin");

        final IlluminateInstallationStatus.PreviousInstall outcome = awaitInstall(before);
        assertFalse(outcome.successful());
        assertEquals("Illuminate Spotlight Pack Installation Error", outcome.title());
        // The description is passed as the failure message so a mismatch shows the actual text.
        assertTrue(outcome.description().contains("Windows Spotlight"), outcome.description());
        final SpotlightPackRecord win = stored("1.0.0").spotlightPacks().get(1);
        assertFalse(win.enabled());
        // The failed spotlight is left disabled with no content pack id, and no installation of
        // cp-win exists.
        assertNull(win.contentPackId());
        // The core spotlight still installed, so one spotlight's failure does not undo the others.
        assertNotNull(stored("1.0.0").spotlightPacks().get(0).contentPackId());
        assertTrue(host.injector().getInstance(ContentPackService.class).findInstallations(ModelId.of("cp-win")).isEmpty());
    }
}
