/*
 * Checks the bundle store against the host's database in one long test that saves two bundles,
 * each with two processing and two spotlight packs, then changes pack state, executed index
 * updates and the active bundle. The host starts once for the class. Every step reads records back
 * by version, and later asserts depend on flags set by earlier calls, so the order of steps
 * matters.
 */
package org.zennoren.plugins.illuminate;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.ProcessingPackRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MongoBundleDaoTest {
    private static HostStart host;

    @BeforeAll
    static void start() throws Exception {
        host = HostStart.start(new Properties());
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    /**
     * Each record gets a fresh ObjectId; all versions share the bundle id illuminate, so the
     * version tells them apart.
     */
    private static BundleRecord bundle(String version, boolean enabled) {
        return BundleRecord.builder().id(new ObjectId()).bundleId("illuminate").version(version).title("Illuminate " + version)
                .enabled(enabled)
                .packs(List.of(pack("p1"), pack("p2")))
                .spotlightPacks(List.of(spotlight("s1"), spotlight("s2")))
                .build();
    }

    private static ProcessingPackRecord pack(String id) {
        return ProcessingPackRecord.builder().packId(id).title(id).build();
    }

    private static SpotlightPackRecord spotlight(String id) {
        // The pack path is derived from the id, so s1 gives s1.json.
        return SpotlightPackRecord.builder().packId(id).title(id).packPath(id + ".json").build();
    }

    @Test
    void storesBundlesAndTheStateOfTheirPacks() {
        final BundleDao dao = host.injector().getInstance(BundleDao.class);
        // Only 1.0.0 is saved enabled, which makes it the active bundle below.
        final BundleRecord first = dao.save(bundle("1.0.0", true));
        dao.save(bundle("1.2.0", false));

        assertEquals(2, dao.countTotalBundles());
        assertEquals(1, dao.countBundlesByVersion("1.2.0"));
        assertEquals("1.0.0", dao.readOne("illuminate").orElseThrow().version());
        assertEquals(2, dao.readAll().size());
        assertEquals(Set.of("1.0.0", "1.2.0"), Set.copyOf(dao.readAllVersions().stream().map(Object::toString).toList()));
        assertEquals("1.0.0", dao.getActiveBundle().orElseThrow().version());

        // Enables processing pack p1 and spotlight pack s2 of 1.0.0; the next asserts show the
        // flags in list order, so p2 and s1 stay disabled.
        dao.markPacksAsEnabled("1.0.0", Set.of("p1"), Set.of("s2"));
        dao.setContentPackIdForSpotlightPack("1.0.0", "s2", "cp-2");
        BundleRecord stored = dao.readOneByVersion("1.0.0").orElseThrow();
        assertEquals(List.of(true, false), stored.packs().stream().map(ProcessingPackRecord::enabled).toList());
        assertEquals(List.of(false, true), stored.spotlightPacks().stream().map(SpotlightPackRecord::enabled).toList());
        assertEquals("cp-2", stored.spotlightPacks().get(1).contentPackId());
        // Only the spotlight pack given a content pack id has one.
        assertNull(stored.spotlightPacks().get(0).contentPackId());

        // Disabling s2 also clears its content pack id, while p1, not named here, stays enabled.
        dao.markPacksAsDisabled("1.0.0", Set.of(), Set.of("s2"));
        stored = dao.readOneByVersion("1.0.0").orElseThrow();
        assertFalse(stored.spotlightPacks().get(1).enabled());
        assertNull(stored.spotlightPacks().get(1).contentPackId());
        assertTrue(stored.packs().get(0).enabled());

        dao.markIndexUpdateAsExecuted("1.0.0", "update.json");
        // Recording the same update twice must leave a single entry.
        dao.markIndexUpdateAsExecuted("1.0.0", "update.json");
        assertEquals(List.of("update.json"), dao.readOneByVersion("1.0.0").orElseThrow().executedIndexUpdates());

        // Disabling the active bundle also disables its packs, p1 included.
        dao.disableActiveBundle();
        assertFalse(dao.hasActiveBundle());
        assertFalse(dao.readOneByVersion("1.0.0").orElseThrow().packs().get(0).enabled());
        dao.enableBundle("1.2.0");
        assertEquals("1.2.0", dao.getActiveBundle().orElseThrow().version());

        // delete takes the id as a hex string and returns how many records it removed.
        assertEquals(1, dao.delete(first.id().toHexString()));
        assertEquals(1, dao.countTotalBundles());
    }
}
