/*
 * Tests PriorityService on a fresh host per test that starts with two priorities, High and Low. It
 * checks that priorities are numbered by creation order, refused on duplicate text and renamed in
 * place. Assets store a priority number, so the tests also check through AssetService that
 * renumbering and deleting priorities carry over to assets.
 */
package org.zennoren.plugins.securityapp.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import jakarta.ws.rs.BadRequestException;

import java.util.List;
import java.util.Properties;

import org.graylog2.rest.models.SortOrder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.securityapp.asset.model.AssetDto;
import org.zennoren.plugins.securityapp.common.model.Priority;
import org.zennoren.plugins.securityapp.common.rest.PrioritizeRequest;
import org.zennoren.stubs.host.HostStart;

class PriorityServiceTest {
    private HostStart host;
    private PriorityService priorities;
    private AssetService assets;
    private Priority high;
    private Priority low;

    @BeforeEach
    void start() throws Exception {
        host = HostStart.start(new Properties());
        priorities = host.injector().getInstance(PriorityService.class);
        assets = host.injector().getInstance(AssetService.class);
        // Created in this order, High becomes priority 1 and Low priority 2.
        high = priorities.create("High");
        low = priorities.create("Low");
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void createsUpdatesAndFindsPriorities() {
        assertEquals(List.of(1, 2), List.of(high.priority(), low.priority()));
        // A second priority with the same text is refused with BadRequestException.
        assertThrows(BadRequestException.class, () -> priorities.create("High"));
        assertEquals("Minor", priorities.update(low.id(), "Minor").text());
        // Sorting descending by number lists Minor (2) before High (1).
        assertEquals(List.of("Minor", "High"), priorities.findPaginated("", 1, 10, SortOrder.DESCENDING, "priority", p -> true)
                .stream().map(Priority::text).toList());
    }

    @Test
    void swappedPrioritiesTakeTheirAssetsAlong() {
        // Assets carry the priority number, not its id.
        final AssetDto a = assets.createAsset(AssetServiceTest.machine("a", "10.0.0.1").toBuilder().priority(1).build());
        final AssetDto b = assets.createAsset(AssetServiceTest.machine("b", "10.0.0.2").toBuilder().priority(2).build());
        // Swapping the numbers moves each asset along: a goes from 1 to 2 and b from 2 to 1.
        priorities.updatePriorities(PrioritizeRequest.create(List.of(
                high.toBuilder().priority(2).build(), low.toBuilder().priority(1).build())));
        assertEquals(2, assets.getAsset(a.id()).priority());
        assertEquals(1, assets.getAsset(b.id()).priority());
    }

    @Test
    void deletedPriorityIsClearedFromItsAssets() {
        final AssetDto a = assets.createAsset(AssetServiceTest.machine("a", "10.0.0.1").toBuilder().priority(2).build());
        // Deleting Low, number 2, leaves the asset that pointed to it with no priority.
        priorities.delete(low.id());
        assertNull(assets.getAsset(a.id()).priority());
    }
}
