/*
 * Tests the service that turns a bundle's lookup table, cache and data adapter definitions into
 * stored entities and keeps mappings from bundle ids to them. The two JSON texts describe a core
 * pack and a Windows pack with one table each. Every test starts a fresh host whose lookup table
 * service records the names passed to postBulkUpdate, and parses both texts into metadata and
 * processing content. The cases cover install and uninstall of chosen packs, rollback after a name
 * clash, renaming a table, remapping after a pack drops a table, and the migrations that repair
 * older installs.
 */
package org.zennoren.plugins.illuminate;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.graylog2.lookup.db.DBCacheService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.lookup.DBLookupEntityMappingService;
import org.zennoren.plugins.illuminate.lookup.DuplicateEntityException;
import org.zennoren.plugins.illuminate.lookup.LookupEntityService;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LookupEntityServiceTest {
    /**
     * The core pack is marked is_core, so its table is installed even when only win is chosen.
     */
    static final String METADATA = """
            {"bundle": {"id": "illuminate", "version": "1.0.0"},
             "packs": [{"id": "core", "title": "Core", "is_core": true, "lookup_tables": ["lut-ports"]},
                       {"id": "win", "title": "Windows", "lookup_tables": ["lut-events"]}]}""";
    /**
     * Each table refers to its cache and adapter by bundle id; the tests find the stored entities
     * by name.
     */
    static final String PROCESSING = """
            {"lookup_tables": [
               {"id": "lut-ports", "name": "ports", "title": "Ports", "cache_id": "c-ports", "data_adapter_id": "a-ports"},
               {"id": "lut-events", "name": "events", "title": "Events", "cache_id": "c-events", "data_adapter_id": "a-events"}],
             "caches": [{"id": "c-ports", "name": "ports-cache", "config": {"type": "none"}},
                        {"id": "c-events", "name": "events-cache", "config": {"type": "none"}}],
             "data_adapters": [
               {"id": "a-ports", "name": "ports-adapter", "config": {"type": "csvfile", "path": "ports.csv", "separator": ",", "key_column": "port", "value_column": "name"}},
               {"id": "a-events", "name": "events-adapter", "config": {"type": "csvfile", "path": "events.csv", "separator": ",", "key_column": "id", "value_column": "text"}}]}""";

    private HostStart host;
    private LookupEntityService service;
    private DBLookupTableService tables;
    private DBCacheService caches;
    private DBDataAdapterService adapters;
    private BundleMetadata metadata;
    private BundleProcessingContent processing;
    /**
     * Names of tables announced through postBulkUpdate; the rename test expects the new name here.
     */
    private final List<String> postedTables = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // The anonymous subclass overrides only postBulkUpdate, capturing table names while
        // keeping the rest of the DB service.
        host = HostStart.start(new Properties(), binder -> binder.bind(DBLookupTableService.class).toInstance(new DBLookupTableService() {
            @Override
            public void postBulkUpdate(Collection<LookupTableDto> updated) {
                updated.forEach(table -> postedTables.add(table.name()));
            }
        }));
        service = host.injector().getInstance(LookupEntityService.class);
        tables = host.injector().getInstance(DBLookupTableService.class);
        caches = host.injector().getInstance(DBCacheService.class);
        adapters = host.injector().getInstance(DBDataAdapterService.class);
        final ObjectMapper objectMapper = host.injector().getInstance(ObjectMapper.class);
        metadata = objectMapper.readValue(METADATA, BundleMetadata.class);
        processing = objectMapper.readValue(PROCESSING, BundleProcessingContent.class);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void installsAndUninstallsTheLookupEntitiesOfChosenPacks() throws Exception {
        // Only win is chosen, yet both tables are expected afterwards.
        service.installLookupEntities(metadata, processing, Set.of("win"));

        final LookupTableDto events = tables.get("events").orElseThrow();
        assertEquals("ILLUMINATE", events.scope());
        final DataAdapterDto adapter = adapters.get(events.dataAdapterId()).orElseThrow();
        // The csvfile config is read as the plugin's own CSV adapter config, which keeps the
        // bundle's relative path.
        assertInstanceOf(IlluminateCSVFileDataAdapter.Config.class, adapter.config());
        assertEquals("events.csv", ((IlluminateCSVFileDataAdapter.Config) adapter.config()).path());
        assertEquals("events-cache", caches.get(events.cacheId()).orElseThrow().name());
        assertTrue(tables.get("ports").isPresent(), "core packs are always installed");
        final DBLookupEntityMappingService mappings = host.injector().getInstance(DBLookupEntityMappingService.class);
        // One mapping for each installed table: ports from core and events from win.
        assertEquals(2, mappings.findAll().size());

        // A second install finds the mappings and creates nothing twice.
        service.installLookupEntities(metadata, processing, Set.of("win"));
        // The repeated install leaves two tables, not four.
        assertEquals(2, tables.findAll().size());

        // Uninstalling win removes its table, adapter and mapping but keeps the mapping of the
        // core table.
        service.uninstallLookupEntities(metadata, processing, Set.of("win"));
        assertTrue(tables.get("events").isEmpty());
        assertTrue(adapters.get("events-adapter").isEmpty());
        assertEquals(Set.of("lut-ports"), Set.copyOf(mappings.findAll().stream().map(m -> m.lookupTableIlluminateId()).toList()));
    }

    @Test
    void aDuplicateRollsBackWhatTheInstallCreated() {
        // Saves a cache under the core pack's cache name, so the install meets a clash part way
        // through.
        caches.save(CacheDto.builder().name("ports-cache").title("mine").config(Map.of("type", "none")).build());

        assertThrows(DuplicateEntityException.class, () -> service.installLookupEntities(metadata, processing, Set.of("win")));

        // After the exception no table, adapter or mapping from the install remains; only the
        // cache saved above is left.
        assertTrue(tables.findAll().isEmpty());
        assertEquals(1, caches.findAll().size());
        assertTrue(adapters.findAll().isEmpty());
        assertTrue(host.injector().getInstance(DBLookupEntityMappingService.class).findAll().isEmpty());
    }

    @Test
    void aRenamedTableKeepsItsOverridesOnTheNewAdapter() throws Exception {
        service.installLookupEntities(metadata, processing, Set.of("win"));
        final IlluminateOverrideProvider overrides = host.injector().getInstance(IlluminateOverrideProvider.class);
        // Overrides are keyed by the bundle adapter id a-events and tied to the stored adapter's
        // id.
        overrides.insertOverridesForAdapterId("a-events", adapters.get("events-adapter").orElseThrow().id(), false, Map.of("4624", "Logon"));
        // Renaming changes the table's bundle id and its name from events to events2; caches and
        // adapters keep their ids and names.
        final String renamedProcessing = PROCESSING.replace("lut-events", "lut-events2").replace("\"events\"", "\"events2\"");
        final String renamedMetadata = METADATA.replace("lut-events", "lut-events2");

        // Old and new content are built as bundle zips; the win pack is chosen in both.
        service.handleRenamedAndRemovedTables(content(METADATA, PROCESSING), content(renamedMetadata, renamedProcessing), Set.of("win"));

        assertTrue(tables.get("events").isEmpty());
        final LookupTableDto events2 = tables.get("events2").orElseThrow();
        // The overrides stay under a-events and the renamed table reuses events-adapter, so they
        // carry over to it.
        assertEquals(Map.of("4624", "Logon"), overrides.getByAdapterId("a-events"));
        assertEquals("events-adapter", adapters.get(events2.dataAdapterId()).orElseThrow().name());
        assertTrue(postedTables.contains("events2"), "the other nodes are told to load the renamed table");
    }

    @Test
    void remappingDeletesTheEntitiesAndOverridesOfATableThePackDropped() throws Exception {
        service.installLookupEntities(metadata, processing, Set.of("win"));
        final IlluminateOverrideProvider overrides = host.injector().getInstance(IlluminateOverrideProvider.class);
        overrides.insertOverridesForAdapterId("a-events", adapters.get("events-adapter").orElseThrow().id(), false, Map.of("4624", "Logon"));

        // The win pack now lists no tables, while both packs stay chosen.
        service.remapLookupEntities(content(METADATA.replace("[\"lut-events\"]", "[]"), PROCESSING), Set.of("core", "win"));

        assertTrue(tables.get("events").isEmpty());
        assertTrue(adapters.get("events-adapter").isEmpty());
        // Dropping the table also removes the overrides stored for its adapter.
        assertTrue(overrides.getByAdapterId("a-events").isEmpty());
        assertTrue(tables.get("ports").isPresent());
        assertEquals(Set.of("lut-ports"), Set.copyOf(host.injector().getInstance(DBLookupEntityMappingService.class)
                .findAll().stream().map(m -> m.lookupTableIlluminateId()).toList()));
    }

    @Test
    void migrationsCreateMissingEntitiesAndDropTheDataDirectoryFromCsvPaths() throws Exception {
        // A table named events exists without a mapping, as after an older install.
        tables.save(LookupTableDto.builder().name("events").title("mine").cacheId("c").dataAdapterId("a").build());
        // The ports adapter path becomes absolute under /data/illuminate, the form older bundles
        // used.
        final BundleProcessingContent oldPaths = host.injector().getInstance(ObjectMapper.class)
                .readValue(PROCESSING.replace("\"ports.csv\"", "\"/data/illuminate/ports.csv\""), BundleProcessingContent.class);

        // Migration must leave the existing events table as it is and create no events adapter;
        // only the missing ports table is created and mapped.
        service.handleMigration(metadata, oldPaths, Set.of("win"));

        assertEquals("mine", tables.get("events").orElseThrow().title());
        assertTrue(adapters.get("events-adapter").isEmpty());
        final LookupTableDto ports = tables.get("ports").orElseThrow();
        assertEquals(Set.of("lut-ports"), Set.copyOf(host.injector().getInstance(DBLookupEntityMappingService.class)
                .findAll().stream().map(m -> m.lookupTableIlluminateId()).toList()));

        service.handleRemappingMigration("/data/illuminate/", metadata, oldPaths, Set.of("win"));

        final DataAdapterDto adapter = adapters.get(ports.dataAdapterId()).orElseThrow();
        assertEquals("ports.csv", ((IlluminateCSVFileDataAdapter.Config) adapter.config()).path());
        // The adapter keeps its name after its path is rewritten.
        assertEquals("ports-adapter", adapter.name());
    }

    /**
     * Zips the two JSON texts under the bundle's metadata and processing file names and parses the
     * result as bundle content.
     */
    private BundleContent content(String metadataJson, String processingJson) {
        return new BundleContent(TestBundles.zip(Map.of(BundleContent.METADATA_FILE, metadataJson, BundleContent.PROCESSING_FILE, processingJson)),
                host.injector().getInstance(ObjectMapper.class));
    }
}
