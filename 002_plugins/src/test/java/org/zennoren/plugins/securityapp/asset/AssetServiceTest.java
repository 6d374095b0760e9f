/*
 * Tests AssetService on a fresh host per test. It covers creating, searching, categorizing,
 * importing, clearing vulnerabilities and deleting assets, and how names and IP addresses are
 * checked. It also covers how updates keep earlier revisions that can be read by number or by
 * time.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.graylog2.rest.models.SortOrder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.asset.model.AssetResponse;
import org.zennoren.plugins.securityapp.asset.model.MachineAsset;
import org.zennoren.plugins.securityapp.asset.model.UserAsset;
import org.zennoren.plugins.securityapp.asset.sources.rest.AssetImportResult;
import org.zennoren.stubs.host.HostStart;

class AssetServiceTest {
    private HostStart host;
    private AssetService assets;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start(new Properties());
        assets = host.injector().getInstance(AssetService.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /**
     * Builds an unsaved machine asset whose only filled detail list is the IP list;
     * PriorityServiceTest reuses it.
     */
    static AssetDto machine(String name, String... ips) {
        return AssetDto.builder().name(name).details(new MachineAsset.Details(List.of(), List.of(ips), List.of())).build();
    }

    @Test
    void createsFindsCategorizesImportsClearsAndDeletesAssets() {
        // The name is given with surrounding spaces and later comes back as "web-1", so names are
        // stored trimmed.
        final AssetDto web = assets.createAsset(machine(" web-1 ", "10.0.0.1").toBuilder()
                .vulnerabilities(List.of(new AssetDto.Vulnerability("scanner", "scan-1", "CVE-1", 9.0),
                        new AssetDto.Vulnerability("scanner", "scan-2", "CVE-2", 5.0))).build());
        final AssetDto alice = assets.createAsset(AssetDto.builder().name("alice")
                .details(new UserAsset.Details(List.of("alice"), List.of("alice@example.org"))).build());

        // Adding a category to two existing assets returns an empty list, and both then stream
        // back under that category.
        assertEquals(List.of(), assets.bulkAddCategories(List.of(web.id(), alice.id()), List.of("servers")));
        assertEquals(Set.of(web.id(), alice.id()), assets.streamWithCategory("servers").collect(Collectors.toSet()));
        // Searching "web" on page 1 with 10 per page matches only web-1, sorted ascending by name.
        final Map<String, Object> page = assets.findPaginated("web", 1, 10, SortOrder.ASCENDING, "name", a -> true).jsonValue();
        assertEquals(1, page.get("total"));
        assertEquals("web-1", ((List<?>) page.get("assets")).stream().map(a -> ((AssetResponse) a).name()).findFirst().orElseThrow());

        final AssetImportResult imported = assets.saveImportedAssets(List.of(
                machine("db-1", "10.0.0.2").toBuilder().importedFrom("import-1").build(), machine("bad", "10.0.0.256")), false);
        assertEquals(List.of(1, 1), List.of(imported.assets().size(), imported.errors().size()));
        assertEquals(1, assets.deleteByImportedFrom("import-1"));

        // Clearing scanner scan-1 touches one asset and leaves only CVE-2 on web-1.
        assertEquals(1, assets.clearVulnerabilities("scanner", Set.of("scan-1")));
        final AssetResponse cleared = assets.getAsset(web.id());
        assertEquals(List.of("CVE-2"), cleared.vulnerabilities().stream().map(AssetDto.Vulnerability::cve).toList());
        // The name lookup ignores case, and with only the 5.0 CVE-2 left the factor is 0.5.
        assertEquals(0.5, assets.getWithName("WEB-1").orElseThrow().vulnerabilityFactor());

        assets.delete(alice.id());
        // A deleted asset is no longer found and raises NotFoundException.
        assertThrows(NotFoundException.class, () -> assets.getAsset(alice.id()));
    }

    @Test
    void refusesDuplicateNameRegardlessOfCase() {
        assets.createAsset(machine("Mail", "10.0.0.3"));
        // "MAIL " clashes with "Mail" once trimmed and compared without case.
        final BadRequestException e = assertThrows(BadRequestException.class, () -> assets.createAsset(machine("MAIL ", "10.0.0.4")));
        assertTrue(e.getMessage().contains("must be unique (case-insensitive)"), e.getMessage());
    }

    @Test
    void refusesInvalidIpAddress() {
        final BadRequestException e = assertThrows(BadRequestException.class, () -> assets.createAsset(machine("x", "300.1.1.1")));
        // The whole message, including the offending address, is asserted.
        assertEquals("Failed to create asset. '300.1.1.1' is not a valid IP address", e.getMessage());
    }

    @Test
    void updateKeepsRevisionInHistoryAndTheAssetAsItWasOnADay() throws InterruptedException {
        // One day before creation, so no revision exists yet at that time.
        final DateTime beforeCreation = DateTime.now(DateTimeZone.UTC).minusDays(1);
        final AssetDto created = assets.createAsset(machine("host", "10.0.0.5"));
        // The sleeps put at least 20 ms between creation, afterCreation and the update, so the
        // three times are distinct.
        Thread.sleep(20);
        final DateTime afterCreation = DateTime.now(DateTimeZone.UTC);
        Thread.sleep(20);
        final AssetDto updated = assets.update(created.id(), machine("host", "10.0.0.6"), false);
        // One update after creation gives revision 2.
        assertEquals(2, updated.revision());

        // The history holds the single earlier revision.
        assertEquals(1, assets.getAssetHistory(created.id(), 1, 10, SortOrder.ASCENDING).jsonValue().get("total"));
        assertEquals(ips(assets.getAssetRevision(created.id(), 1)), List.of("10.0.0.5"));
        // At afterCreation the asset still has its first address; at the current time it has the
        // updated one, and before creation there is no asset.
        assertEquals(ips(assets.getAssetOnDay(created.id(), afterCreation)), List.of("10.0.0.5"));
        assertEquals(ips(assets.getAssetOnDay(created.id(), DateTime.now(DateTimeZone.UTC))), List.of("10.0.0.6"));
        assertNull(assets.getAssetOnDay(created.id(), beforeCreation));
    }

    private static List<String> ips(AssetResponse asset) {
        return ((MachineAsset.Details) asset.details()).ipAddresses();
    }
}
