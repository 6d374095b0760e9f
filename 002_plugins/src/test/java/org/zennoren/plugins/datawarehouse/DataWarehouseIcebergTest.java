/*
 * Writes rows into one stream's Iceberg table on a file-system backend, then checks that the
 * table, the catalog entry and the reader's results all agree. @BeforeAll saves and activates the
 * backend. The test builds its own catalog, reader and DataWarehouseCatalogRefreshService and
 * starts the service before writing, because the catalog entry is updated from the table events.
 * It checks the table's schema and namespace metadata, the entry's counts and time bounds,
 * time-range estimates, indexed-only reads, and what dropping the table does. The finally block
 * stops the service and closes the catalog even when an assertion fails.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.eventbus.EventBus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.data.Record;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.streams.StreamService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergSettingsProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergFilter;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergSchemaRegistry;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.zennoren.plugins.datawarehouse.iceberg.TimeRangeFilterExpression;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigEnableRequest;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataWarehouseIcebergTest {
    /**
     * T10 and T11 are one hour apart; every row timestamp is an offset from one of them.
     */
    private static final Instant T10 = Instant.parse("2024-03-01T10:00:00Z");
    private static final Instant T11 = T10.plusSeconds(3600);

    @TempDir
    static Path dir;
    private static HostStart host;

    @BeforeAll
    static void start() throws Exception {
        final Properties settings = new Properties();
        settings.setProperty("http_port", "0");
        host = HostStart.start(settings);
        get(FSBackendAccessValidationEventHandler.class);
        final var backends = get(DataWarehouseBackendService.class);
        final var backend = backends.saveBackend(DataWarehouseBackendConfig.builder().title("fs")
                .settings(new DataWarehouseBackendSettingsDTO(DataWarehouseBackendSettingsDTO.TYPE_FILE_SYSTEM, Files.createDirectories(dir.resolve("fs")).toString())).build());
        backends.writeConfig(new DataWarehouseConfig(backend.id()));
    }

    @AfterAll
    static void stop() {
        host.close();
    }

    private static <T> T get(Class<T> type) {
        return host.injector().getInstance(type);
    }

    /**
     * Serializes _id, a message of "m-" plus the id and the timestamp as JSON. The last flag is
     * true only for ids starting with "i" (i1, i3, i5), which the INDEXED read below selects.
     */
    private static IcebergWriter.Row row(String id, Instant timestamp) throws Exception {
        final byte[] raw = get(ObjectMapper.class).writeValueAsBytes(Map.of("_id", id, "message", "m-" + id, "timestamp", timestamp.toString()));
        return new IcebergWriter.Row(id, timestamp, raw, null, id.startsWith("i"));
    }

    /**
     * Polls up to 100 times at 100 ms (about 10 s) and returns the last value without asserting,
     * so each caller asserts the result itself.
     */
    private static <T> T await(Supplier<T> value, T expected) throws InterruptedException {
        T current = value.get();
        for (int i = 0; i < 100 && !java.util.Objects.equals(expected, current); i++) {
            Thread.sleep(100);
            current = value.get();
        }
        return current;
    }

    @Test
    void rowsWrittenToAStreamTableAreReadEstimatedAndKeptInTheCatalog() throws Exception {
        final String streamId = get(StreamService.class).create("Firewall");
        get(DataWarehouseConfigurationService.class).enable(id -> true, new DataWarehouseConfigEnableRequest(List.of(streamId), true));
        final IcebergCatalog catalog = get(IcebergCatalogFactory.class).create(get(DataWarehouseIcebergSettingsProvider.class).get());
        final DataWarehouseReader reader = new DataWarehouseReader(catalog, get(ObjectMapper.class));
        final var catalogService = get(DataWarehouseCatalogService.class);
        final var refresh = new DataWarehouseCatalogRefreshService(catalogService, catalog, reader, get(EventBus.class),
                get(LeaderElectionService.class), get(DataWarehouseConfigurationService.class));
        refresh.startAsync().awaitRunning();
        try {
            final var writer = new IcebergWriter(catalog, get(IcebergTableProvider.class), 1024 * 1024);
            // The first write has three rows in the T10 hour (plus 60, 120 and 3599 s). The second
            // has two rows from T11 on: T11 itself and T11 plus 1800 s.
            writer.write(streamId, List.of(row("i1", T10.plusSeconds(60)), row("n2", T10.plusSeconds(120)), row("i3", T10.plusSeconds(3599))));
            writer.write(streamId, List.of(row("n4", T11), row("i5", T11.plusSeconds(1800))));

            final TableIdentifier table = IcebergTableProvider.tableIdentifier(streamId);
            assertEquals(List.of(table), catalog.listTables());
            assertEquals(2, catalog.loadTable(table).schema().schemaId());
            assertEquals(catalog.backendId(), catalog.loadMetadata(table.namespace()).orElseThrow().backendId());

            // The commits reach the catalog through the table events.
            assertEquals(5L, await(() -> catalogService.findByStreamId(streamId).orElseThrow().recordCount(), 5L));
            final CatalogEntry entry = catalogService.findByStreamId(streamId).orElseThrow();
            assertEquals(table, entry.icebergTableIdentifier());
            assertEquals(T10.plusSeconds(60), entry.minTimestamp());
            assertEquals(T11.plusSeconds(1800), entry.maxTimestamp());
            assertTrue(entry.dataWareHouseEnabled());

            // For T10 to T11 with BOTH, the estimate counts i1, n2 and i3 in one data file. The
            // row at exactly T11 is left out, so the count is 3.
            final var firstHour = new TimeRangeFilterExpression(T10, T11, IcebergFilter.InclusionType.BOTH);
            final var estimate = reader.estimateTimeRange("Firewall", table, firstHour);
            assertEquals(3, estimate.rowCount());
            assertEquals(1, estimate.filesCount());
            // Widening the end to T11 plus one hour covers all five rows.
            assertEquals(5, reader.estimateTimeRange("Firewall", table, new TimeRangeFilterExpression(T10, T11.plusSeconds(3600), null)).rowCount());

            final List<String> messages = new ArrayList<>();
            // INDEXED returns only rows whose flag is true. The try-with-resources closes the
            // record iterable after reading.
            try (var records = reader.readArchive(table, new TimeRangeFilterExpression(T10, T11.plusSeconds(3600), IcebergFilter.InclusionType.INDEXED))) {
                for (Record record : records) {
                    final var indexable = reader.toIndexable(record);
                    messages.add(indexable.getId() + ":" + indexable.toElasticSearchObject().get("message"));
                }
            }
            // The messages are sorted first, so the assertion does not depend on the order the
            // records are read.
            assertEquals(List.of("i1:m-i1", "i3:m-i3", "i5:m-i5"), messages.stream().sorted().toList());
            assertTrue(catalog.loadTable(table).schema().findField(IcebergSchemaRegistry.COLUMN_INDEXED).isOptional());

            // Dropping the table clears it from the catalog entry, which stays for its enabled config.
            catalog.dropTable(table);
            // After the drop, the refresh service clears the identifier from the entry, which
            // stays because the stream's config is still enabled. The namespace is removed as
            // well.
            assertNull(await(() -> catalogService.findByStreamId(streamId).orElseThrow().icebergTableIdentifier(), null));
            assertFalse(catalog.namespaceExists(table.namespace()));
        } finally {
            refresh.stopAsync().awaitTerminated();
            catalog.close();
        }
    }
}
