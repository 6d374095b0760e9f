/*
 * Tests the data warehouse backend registry, the file-system access validator and the stream
 * catalog on one host that every test in the class shares. Backends are saved, looked up and
 * deleted, and the active-backend config and its update event are checked, including refusal while
 * a stream's table lives on a backend. The access tests probe a shared dir, a missing path, a
 * plain file and a bus with no responding node. The catalog test fills entries from archive
 * configs and Iceberg table listings, then covers paging, restore history, the query explainer and
 * the stream deletion guard. Each test makes its own streams, since the host's database lives for
 * the whole class.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.mongodb.MongoException;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.Document;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.indexer.ranges.IndexRange;
import org.graylog2.indexer.ranges.IndexRangeService;
import org.graylog2.streams.StreamGuardException;
import org.graylog2.streams.StreamService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.backendaccess.FileSystemAccessValidator;
import org.zennoren.plugins.datawarehouse.iceberg.NamespaceMetadata;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigEnableRequest;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseStreamDeletionGuard;
import org.zennoren.plugins.views.search.explain.DataRoutedStream;
import org.zennoren.plugins.views.search.explain.StreamQueryInfo;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataWarehouseCatalogTest {
    @TempDir
    static Path dir;
    private static HostStart host;

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        host = HostStart.start(settings);
        // Creating the handler from the injector puts it on the host's cluster bus, which the
        // access checks need in order to get node answers.
        host.injector().getInstance(FSBackendAccessValidationEventHandler.class);
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static <T> T get(Class<T> type) {
        return host.injector().getInstance(type);
    }

    /**
     * Builds a table in namespace streams.<streamId> with a table name equal to the stream id, and
     * records the backend id in the namespace metadata. Statistics may be null.
     */
    private static TableInfo table(String streamId, String backendId, TableStatistics statistics) {
        return new TableInfo(TableIdentifier.of(Namespace.of("streams", streamId), streamId), new NamespaceMetadata(backendId), statistics);
    }

    @Test
    void backendsAndConfig() throws Exception {
        final var backends = get(DataWarehouseBackendService.class);
        // CopyOnWriteArrayList lets the subscriber add events from whatever thread posts them
        // while the test thread reads the list.
        final List<Object> events = new CopyOnWriteArrayList<>();
        get(EventBus.class).register(new Object() {
            @Subscribe
            public void on(DataWarehouseBackendUpdateEvent event) {
                events.add(event);
            }
        });
        final var one = backends.saveBackend(DataWarehouseBackendConfig.builder().title("one")
                .settings(new DataWarehouseBackendSettingsDTO(DataWarehouseBackendSettingsDTO.TYPE_FILE_SYSTEM, Files.createDirectories(dir.resolve("one")).toString())).build());
        final var two = backends.saveBackend(DataWarehouseBackendConfig.builder().title("two")
                .settings(new DataWarehouseBackendSettingsDTO(DataWarehouseBackendSettingsDTO.TYPE_FILE_SYSTEM, Files.createDirectories(dir.resolve("two")).toString())).build());
        assertEquals(Optional.of(one), backends.getBackend(one.id()));
        assertEquals(Optional.of(two), backends.findBackendByTitle("two"));
        assertEquals(2, backends.allBackends().size());
        // A second backend titled "one" is refused by the database with a MongoException, so
        // titles must be unique.
        assertThrows(MongoException.class, () -> backends.saveBackend(DataWarehouseBackendConfig.builder().title("one")
                .settings(new DataWarehouseBackendSettingsDTO(DataWarehouseBackendSettingsDTO.TYPE_FILE_SYSTEM, dir.toString())).build()));

        // isEnabled stays false until a config names an active backend.
        assertFalse(backends.isEnabled());
        backends.writeConfig(new DataWarehouseConfig(one.id()));
        assertTrue(backends.isEnabled());
        assertEquals(one.id(), backends.getConfig().activeBackend());
        // Exactly one event, from writeConfig: saving the two backends posted none.
        assertEquals(List.of(DataWarehouseBackendUpdateEvent.forBackend(one)), events);
        // A config naming an id with no saved backend is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> backends.writeConfig(new DataWarehouseConfig("000000000000000000000000")));

        // Once a stream's table lives on backend one, it can neither be deleted nor switched away from.
        final String streamId = get(StreamService.class).create("Backend stream");
        get(DataWarehouseConfigurationService.class).enable(id -> true, new DataWarehouseConfigEnableRequest(List.of(streamId), true));
        get(DataWarehouseCatalogService.class).populateCatalogFromIcebergTables(List.of(table(streamId, one.id(), null)));
        // The stream's table is registered on backend one, so deleting that backend or switching
        // to two is refused.
        assertThrows(IllegalStateException.class, () -> backends.deleteBackend(one.id()));
        assertThrows(IllegalStateException.class, () -> backends.writeConfig(new DataWarehouseConfig(two.id())));
        // Backend two holds no table, so it can be deleted, and the call returns the deleted
        // config.
        assertEquals(Optional.of(two), backends.deleteBackend(two.id()));
        // Still one event: neither deletion nor the refused writeConfig posted another.
        assertEquals(1, events.size());
    }

    @Test
    void accessCheck() throws Exception {
        final var clusterEventBus = get(ClusterEventBus.class);
        @SuppressWarnings("unchecked") final NodeService<ServerNodeDto> nodes = host.injector().getInstance(NodeService.class);
        new FileSystemAccessValidator(dir.toString(), clusterEventBus, nodes).testAccess();
        // No file whose name starts with ".accessibility" is left in the checked dir after a
        // successful testAccess.
        assertEquals(List.of(), Files.list(dir).filter(p -> p.getFileName().toString().startsWith(".accessibility")).toList());

        final var missing = assertThrows(BackendAccessException.class,
                () -> new FileSystemAccessValidator(dir.resolve("missing").toString(), clusterEventBus, nodes).testAccess());
        assertTrue(missing.getMessage().startsWith("Path does not exist"));
        final Path file = Files.writeString(dir.resolve("file"), "x");
        // A path to a regular file fails as well as a missing one.
        assertThrows(BackendAccessException.class, () -> new FileSystemAccessValidator(file.toString(), clusterEventBus, nodes).testAccess());
        // No node answers on a bus without the handler: the path counts as not shared.
        final var unshared = assertThrows(BackendAccessException.class, () -> new FileSystemAccessValidator(dir.toString(),
                Duration.ofMillis(600), new ClusterEventBus(new EventBus()), nodes).testAccess());
        // The 600 ms argument limits how long testAccess waits for node answers on the fresh bus
        // before it gives up.
        assertTrue(unshared.getMessage().startsWith("Path is not shared between all nodes"));
    }

    @Test
    void catalogEntriesGuardAndExplainer() throws Exception {
        final var catalog = get(DataWarehouseCatalogService.class);
        final var configs = get(DataWarehouseConfigurationService.class);
        final var streams = get(StreamService.class);
        final String enabled = streams.create("Enabled");
        final String withTable = streams.create("With table");
        final String plain = streams.create("Plain");
        // The predicate filters the stream ids: plain is rejected, so no config is stored for it
        // even though it was requested.
        configs.enable(id -> !id.equals(plain), new DataWarehouseConfigEnableRequest(List.of(enabled, withTable, plain), true));
        assertTrue(configs.getByStreamId(plain).isEmpty());
        // The second call accepts every id and turns the archive off for withTable and plain.
        configs.enable(id -> true, new DataWarehouseConfigEnableRequest(List.of(withTable, plain), false));
        // Entries built from the stored configs carry each stream's title, which
        // lastKnownStreamTitle returns below.
        catalog.populateCatalogFromArchiveConfigs(configs.all());

        final Instant t0 = Instant.parse("2024-03-01T10:00:00Z");
        // The statistics give 7 records from t0 to t0 plus one hour, on backend "b1".
        catalog.populateCatalogFromIcebergTables(List.of(table(withTable, "b1", new TableStatistics(7, t0, t0.plusSeconds(3600)))));
        final CatalogEntry entry = catalog.findByStreamId(withTable).orElseThrow();
        assertEquals("With table", entry.lastKnownStreamTitle());
        assertEquals(TableIdentifier.of(Namespace.of("streams", withTable), withTable), entry.icebergTableIdentifier());
        assertEquals(7L, entry.recordCount());
        assertEquals(t0, entry.minTimestamp());
        assertEquals(Optional.of(entry), catalog.findByIcebergTableIdentifier(entry.icebergTableIdentifier()));
        assertEquals(List.of(entry), catalog.findByBackendId("b1").toList());

        // The predicate admits only enabled and withTable. Sorted by title, "Enabled" comes before
        // "With table", so page 1 with one entry per page holds "Enabled" while total still counts
        // both streams: 2.
        final var page = catalog.find(id -> id.equals(enabled) || id.equals(withTable), Filters.empty(), Sorts.ascending("last_known_stream_title"), 1, 1);
        assertEquals(List.of("Enabled"), page.stream().map(CatalogEntry::lastKnownStreamTitle).toList());
        assertEquals(2, page.pagination().total());

        final var operation = new CatalogEntry.RestoreOperation("op1", List.of(new CatalogEntry.RestoreIndex("is1", "restored_1")),
                t0, t0.plusSeconds(60), t0.plusSeconds(120), 5, 0, false);
        catalog.addRestoreOperation(withTable, operation);
        assertEquals(List.of(operation), catalog.findByStreamId(withTable).orElseThrow().restoreHistory());

        // Reported: the archived stream without indexed data, and the one whose indexer filter kept data out of the indexer.
        get(IndexRangeService.class).save(new IndexRange("logs_0", new DateTime(2024, 3, 1, 10, 30, DateTimeZone.UTC),
                new DateTime(2024, 3, 1, 12, 0, DateTimeZone.UTC), DateTime.now(), List.of(enabled)));
        get(MongoConnection.class).getMongoDatabase().getCollection("stream_destination_filters").insertOne(
                new Document("stream_id", enabled).append("destination_type", "indexer").append("status", "ENABLED"));
        // Before this, the enabled stream gets an index range from t0 plus 30 min to t0 plus 2 h,
        // and an enabled indexer filter row. For a query from t0 plus 40 min to t0 plus 2 h,
        // withTable is reported with its table's range, t0 to t0 plus 1 h, and enabled with no
        // range. The second explain call, with only withTable and the flag true, reports nothing.
        final var explainer = get(DataWarehouseStreamQueryExplainer.class);
        final var info = new StreamQueryInfo(Optional.of(Set.of(withTable)), Set.of(enabled, withTable), false, t0.plusSeconds(2400), t0.plusSeconds(7200));
        assertEquals(Set.of(new DataRoutedStream("With table", withTable, "data-warehouse", t0, t0.plusSeconds(3600)),
                new DataRoutedStream("Enabled", enabled, "data-warehouse", null, null)), explainer.explain(info));
        assertEquals(Set.of(), explainer.explain(new StreamQueryInfo(Optional.empty(), Set.of(withTable), true, t0, t0)));

        // The deletion guard refuses a stream whose archive is enabled, has a table or holds records.
        final var guard = get(DataWarehouseStreamDeletionGuard.class);
        // Enabled is refused for its enabled archive, and withTable for its table and records.
        assertThrows(StreamGuardException.class, () -> guard.checkGuard(enabled));
        assertThrows(StreamGuardException.class, () -> guard.checkGuard(withTable));
        // Clearing the table identifier also clears the record count, after which the guard lets
        // withTable and plain pass.
        catalog.clearTableIdentifiers(List.of(entry.icebergTableIdentifier()));
        final CatalogEntry cleared = catalog.findByStreamId(withTable).orElseThrow();
        assertNull(cleared.icebergTableIdentifier());
        assertNull(cleared.recordCount());
        guard.checkGuard(withTable);
        guard.checkGuard(plain);
        // Records without a table: orphaned table identifiers are cleared, the record count stays.
        catalog.populateCatalogFromIcebergTables(List.of(table(withTable, "b1", new TableStatistics(7, t0, t0))));
        // With an empty list every table identifier counts as orphaned: withTable's identifier
        // goes, its record count of 7 stays, and the guard refuses again.
        catalog.clearOrphanTableIdentifiers(List.of());
        assertNull(catalog.findByStreamId(withTable).orElseThrow().icebergTableIdentifier());
        assertThrows(StreamGuardException.class, () -> guard.checkGuard(withTable));

        // An entry with restore history stays; removing the operation lets it go.
        assertFalse(catalog.delete(cleared));
        // Before this, delete returned false because withTable's entry still had a restore
        // operation. Once the operation is removed, delete of the re-read entry succeeds.
        catalog.removeRestoreOperation(withTable, operation);
        assertTrue(catalog.delete(catalog.findByStreamId(withTable).orElseThrow()));
        // After removeOrphans is called with the enabled stream's archive config id, that stream's
        // entry is gone.
        catalog.removeOrphans(List.of(catalog.findByStreamId(enabled).orElseThrow().archiveConfigId()));
        assertTrue(catalog.findByStreamId(enabled).isEmpty());
    }
}
