package org.zennoren.plugins.illuminate.lookup;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.illuminate.bundle.content.BundleContent;
import org.zennoren.plugins.illuminate.bundle.content.BundleMetadata;
import org.zennoren.plugins.illuminate.bundle.content.BundleProcessingContent;
import org.zennoren.plugins.illuminate.installation.BundleInstallationException;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateOverrideProvider;
import org.zennoren.plugins.illuminate.processing.IlluminateLookupTableServiceFactory;
import org.graylog2.database.MongoEntity;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.db.DBCacheService;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.CacheDto;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

/**
 * Creates, removes and remaps the Graylog lookup tables, caches and data adapters defined by
 * Illuminate packs. Each mapping record links a bundle lookup table ID to the object IDs of the
 * entities created for it.
 */
public class LookupEntityService {

    private static final Logger LOG = LoggerFactory.getLogger(LookupEntityService.class);

    private final DBLookupTableService dbLookupTableService;
    private final DBDataAdapterService dbDataAdapterService;
    private final DBCacheService dbCacheService;
    private final DBLookupEntityMappingService mappingService;
    private final IlluminateOverrideProvider overrideService;

    @Inject
    public LookupEntityService(DBLookupTableService dbLookupTableService,
                               DBDataAdapterService dbDataAdapterService,
                               DBCacheService dbCacheService,
                               DBLookupEntityMappingService mappingService,
                               IlluminateOverrideProvider overrideService) {

        this.dbLookupTableService = dbLookupTableService;
        this.dbDataAdapterService = dbDataAdapterService;
        this.dbCacheService = dbCacheService;
        this.mappingService = mappingService;
        this.overrideService = overrideService;
    }

    /**
     * Core packs are always included, whatever processingPackIds holds. Tables that already have a
     * mapping are skipped. This is all-or-nothing: mappings are only inserted once every table's
     * entities were created.
     */
    public void installLookupEntities(BundleMetadata metadata, BundleProcessingContent processingContent, Set<String> processingPackIds) throws DuplicateEntityException {
        // Check if mappings already exist for any of the lookup tables in the metadata.
        // If a mapping exists, it means that on a previous iteration, the lookup table was already
        // created successfully. This is to prevent lookup entities from being duplicated.
        List<LookupEntityMapping> mappings = new ArrayList<>();
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(metadata, processingContent, processingPackIds, true);
        Set<String> existingMappingIds = mappingService.getMappingsForIlluminateIds(lookupTables.stream()
                .map(MongoEntity::id)
                .collect(Collectors.toSet())).stream()
                .map(LookupEntityMapping::lookupTableIlluminateId)
                .collect(Collectors.toSet());
        lookupTables = lookupTables
                .stream()
                .filter(lut -> !existingMappingIds.contains(lut.id()))
                .collect(Collectors.toSet());

        // We don't have any lookup table to install
        if (lookupTables.isEmpty()) {
            // Returning here skips cluster events and the mapping insert entirely.
            return;
        }

        // Iterate over each lookup table in the collection
        for (LookupTableDto lut : lookupTables) {
            try {
                // Create the data adapter, cache, and lookup table (if there is no duplicate)
                mappings.add(createNewMapping(lut, processingContent));
            } catch (DuplicateEntityException e) {
                LOG.error("Error installing Illuminate lookup entities", e);
                // One of the entities is duplicated. Roll back newly created
                // lookup table entities that we may have already created.
                rollbackMappings(mappings);
                // Rollback covers only tables created earlier in this call. The failing table
                // saved nothing, because its duplicate check runs before any save.
                throw e;
            }
        }

        // Trigger cluster event updates for all newly created entities.
        postBulkEntityUpdates(mappings);
        // Mappings are written after the events, only for tables whose three entities all exist.
        mappingService.insertMappings(mappings);
    }

    /**
     * Core packs are excluded, so their tables are removed only when their pack ID is in
     * processingPackIds. Overrides are deleted as well.
     */
    public void uninstallLookupEntities(BundleMetadata metadata, BundleProcessingContent processingContent, Set<String> processingPackIds) {
        // Check if we have mapping entities for any of the lookup tables in the metadata. If so, delete the
        // relevant lookup entities and their mapping, then trigger cluster events for their corresponding objects.
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(metadata, processingContent, processingPackIds, false);
        Set<String> lookupTableIds = lookupTables.stream().map(MongoEntity::id).collect(Collectors.toSet());
        deleteDBEntitiesAndMappings(lookupTableIds, true);
    }

    /**
     * With includeOverrides false, customizations survive under the bundle adapter ID so they can
     * be moved to newly created adapters.
     */
    private void deleteDBEntitiesAndMappings(Set<String> lookupTableIds, boolean includeOverrides) {
        Collection<LookupEntityMapping> mappings = mappingService.getMappingsForIlluminateIds(lookupTableIds);
        for (LookupEntityMapping mapping : mappings) {
            LOG.debug("Deleting DB entities for mapping ID: {}", mapping.id());
            dbCacheService.deleteAndPostEventImmutable(mapping.cacheObjectId());
            dbDataAdapterService.deleteAndPostEventImmutable(mapping.dataAdapterObjectId());
            dbLookupTableService.deleteAndPostEventImmutable(mapping.lookupTableObjectId());
            if (includeOverrides) {
                overrideService.deleteAllByAdapterId(mapping.dataAdapterId());
            }
        }
        // This counts the requested IDs, which can exceed the number of mappings actually found.
        LOG.debug("Deleting {} mappings", lookupTableIds.size());
        mappingService.deleteMappingsByIlluminateIds(lookupTableIds);
    }

    /**
     * An old table whose bundle ID is absent from the new content counts as renamed when some new
     * table has both the same adapter ID and the same cache ID. For example, old table "a" using
     * adapter X and cache Y, with new table "b" using X and Y, is a rename. Anything else counts
     * as removed.
     */
    public void handleRenamedAndRemovedTables(BundleContent oldContent, BundleContent newContent, Set<String> sharedPackIds) {
        // Check if there is a lookup table renamed or removed when updating the pack.
        Set<LookupTableDto> oldLookupTables = getTargetedLookupTables(oldContent.readMetadata(), oldContent.readProcessingContent(), sharedPackIds, false);
        Set<LookupTableDto> newLookupTables = getTargetedLookupTables(newContent.readMetadata(), newContent.readProcessingContent(), sharedPackIds, false);
        Set<LookupTableDto> renamedOrRemovedTables = oldLookupTables.stream()
                .filter(lut -> !newLookupTables.stream()
                        .map(MongoEntity::id)
                        .collect(Collectors.toSet())
                        .contains(lut.id()))
                .collect(Collectors.toSet());

        Set<String> tablesToFullyDelete = new HashSet<>();
        Set<String> tablesToDeleteMappings = new HashSet<>();
        Set<LookupTableDto> newTablesToRemap = new HashSet<>();
        for (LookupTableDto oldLookupTable : renamedOrRemovedTables) {
            // Check if the old lookup table has been renamed (its adapter and cache have been used for another new lookup table)
            Optional<LookupTableDto> renamedLookupTable = newLookupTables.stream()
                    .filter(newLookupTable -> newLookupTable.dataAdapterId().equals(oldLookupTable.dataAdapterId()) && newLookupTable.cacheId().equals(oldLookupTable.cacheId()))
                    .findFirst();

            // Only the first match is used. If several new tables share the same adapter and cache
            // pair, which one is picked depends on set iteration order.
            if (renamedLookupTable.isPresent()) {
                // The lookup table has been renamed. Delete the old entities and mapping while keeping their
                // customizations, then create entities for the new table and remap the customizations to them.
                LOG.debug("Found lookup table renamed from {} to {}. Will remap any existing customizations.", oldLookupTable.id(), renamedLookupTable.get().id());
                newTablesToRemap.add(renamedLookupTable.get());
                tablesToDeleteMappings.add(oldLookupTable.id());
            } else {
                tablesToFullyDelete.add(oldLookupTable.id());
            }
        }

        // Old entities are deleted before new ones are created because the renamed table uses the
        // same bundle adapter and cache, so their names match. Otherwise the name check in
        // createNewMapping would reject them as duplicates. Overrides are kept here so
        // createNewMappings can move them.
        if (!newTablesToRemap.isEmpty()) {
            deleteDBEntitiesAndMappings(tablesToDeleteMappings, false);
            // If any table hits a duplicate, createNewMappings returns an empty list, and no
            // mapping is inserted for any remapped table.
            List<LookupEntityMapping> remappedMappings = createNewMappings(newTablesToRemap, newContent.readProcessingContent());
            postBulkEntityUpdates(remappedMappings);
            mappingService.insertMappings(remappedMappings);
        }

        // Removed tables lose their customizations together with their entities.
        if (!tablesToFullyDelete.isEmpty()) {
            deleteDBEntitiesAndMappings(tablesToFullyDelete, true);
        }
    }

    /**
     * Remaps the lookup entities between updates:
     * (1) lookup tables whose mappings are no longer targeted
     *     - Delete the corresponding entities, their mappings and their customizations
     * (2) targeted lookup tables
     *     - Delete the old entities and mappings without removing customizations, then install fresh entities
     *       and move the customizations to them
     */
    public void remapLookupEntities(BundleContent bundleContent, Set<String> packIds) {
        BundleProcessingContent processingContent = bundleContent.readProcessingContent();
        Set<LookupTableDto> lookupTables = getTargetedLookupTables(bundleContent.readMetadata(), processingContent, packIds, false);
        Set<String> lookupTableIds = lookupTables.stream().map(MongoEntity::id).collect(Collectors.toSet());

        Collection<LookupEntityMapping> existingMappings = mappingService.findAll();
        Set<String> removedLookupTables = existingMappings.stream()
                .map(LookupEntityMapping::lookupTableIlluminateId)
                .filter(id -> !lookupTableIds.contains(id))
                .collect(Collectors.toSet());
        if (!removedLookupTables.isEmpty()) {
            // Removed lookup tables: delete the corresponding overrides too, since those are no longer needed
            LOG.info("Deleting DB entities and overrides for the following removed lookup tables: {}", removedLookupTables);
            deleteDBEntitiesAndMappings(removedLookupTables, true);
        }

        // Delete old entities without removing their overrides, as they are remapped in createNewMappings
        LOG.info("Deleting existing DB lookup entities and their mappings");
        // Deleting first frees the entity names for the duplicate check in createNewMapping.
        // Overrides stay keyed by the bundle adapter ID until createNewMappings moves them to the
        // new adapter object.
        deleteDBEntitiesAndMappings(lookupTableIds, false);

        // Installs fresh entities, this will also remap existing overrides when possible.
        List<LookupEntityMapping> newMappings = createNewMappings(lookupTables, processingContent);

        postBulkEntityUpdates(newMappings);
        mappingService.insertMappings(newMappings);
    }

    /**
     * Lookup tables are looked up by adapter object ID rather than taken from the mappings, so
     * every stored table using an updated adapter gets an update event.
     */
    private void postBulkEntityUpdates(List<LookupEntityMapping> mappings) {
        Set<String> updatedAdapterIds = mappings.stream().map(LookupEntityMapping::dataAdapterObjectId)
                .collect(Collectors.toSet());
        Set<String> updatedCacheIds = mappings.stream().map(LookupEntityMapping::cacheObjectId)
                .collect(Collectors.toSet());

        // Send cluster events for all updated entities
        dbDataAdapterService.postBulkUpdate(updatedAdapterIds);
        dbCacheService.postBulkUpdate(updatedCacheIds);

        Collection<LookupTableDto> updatedLookupTables = dbLookupTableService.findByDataAdapterIds(updatedAdapterIds);
        dbLookupTableService.postBulkUpdate(updatedLookupTables);
    }

    /**
     * On a duplicate, this rolls back the entities it created and returns an empty list instead of
     * throwing. Callers then insert no mappings.
     */
    private List<LookupEntityMapping> createNewMappings(Collection<LookupTableDto> lookupTables, BundleProcessingContent processingContent) {
        List<LookupEntityMapping> newMappings = new ArrayList<>();
        try {
            for (LookupTableDto lut : lookupTables) {
                LookupEntityMapping newMapping = createNewMapping(lut, processingContent);
                newMappings.add(newMapping);

                // Remap the customizations to the new data adapter
                String dataAdapterId = lut.dataAdapterId();
                // Overrides are keyed by the bundle's adapter ID, not the DB object ID. They are
                // read, deleted and reinserted against the new adapter object ID, and only when at
                // least one exists.
                Map<String, String> existingDataAdapterOverrides = overrideService.getByAdapterId(dataAdapterId);
                if (!existingDataAdapterOverrides.isEmpty()) {
                    LOG.debug("Deleting {} overrides for adapter {}", existingDataAdapterOverrides.size(), dataAdapterId);
                    // Delete old customizations
                    overrideService.deleteAllByAdapterId(dataAdapterId);
                    // And insert them on their new data adapter ID
                    overrideService.insertOverridesForAdapterId(dataAdapterId,
                            newMapping.dataAdapterObjectId(),
                            false,
                            existingDataAdapterOverrides);
                }
            }
            return newMappings;
        } catch (DuplicateEntityException e) {
            rollbackMappings(newMappings);
            LOG.error("Error creating new mappings for Illuminate lookup table entities.", e);
            return new ArrayList<>();
        }
    }

    /**
     * The names of all three entities are checked before anything is saved, so a duplicate leaves
     * nothing behind for this table. No cluster events are sent here; callers post them in bulk.
     */
    private LookupEntityMapping createNewMapping(LookupTableDto lut, BundleProcessingContent processingContent) throws DuplicateEntityException {
        // Retrieve data adapter and cache information for the lookup table
        DataAdapterDto adapter = processingContent.findDataAdapter(lut.dataAdapterId())
                .orElseThrow(() -> BundleInstallationException.cannotInstallLookupTable(
                        f("Unable to find data adapter with ID [%s] for lookup table [%s]", lut.dataAdapterId(), lut.id()))
                );
        CacheDto cache = processingContent.findCache(lut.cacheId())
                .orElseThrow(() -> BundleInstallationException.cannotInstallLookupTable(
                        f("Unable to find cache with ID [%s] for lookup table [%s]", lut.cacheId(), lut.id()))
                );

        // Check if we have a CSV adapter, because we will need to remap its path
        LookupDataAdapterConfiguration config = adapter.config();
        // Only CSV adapters get a remapped config; all other adapter types keep the bundle config
        // unchanged.
        if (IlluminateLookupTableServiceFactory.isCsvAdapter(adapter)) {
            config = IlluminateLookupTableServiceFactory.remapCSVAdapterConfig((CSVFileDataAdapter.Config) adapter.config());
        }

        // Check if there are no other entities with the same name.
        DataAdapterDto existingAdapter = dbDataAdapterService.get(adapter.name()).orElse(null);
        CacheDto existingCache = dbCacheService.get(cache.name()).orElse(null);
        LookupTableDto existingLookupTable = dbLookupTableService.get(lut.name()).orElse(null);

        // Persist cache, data adapter, and lookup table objects using local services, but don't send cluster events yet.
        if (existingAdapter == null && existingCache == null && existingLookupTable == null) {
            DataAdapterDto newAdapter = dbDataAdapterService.save(transformDataAdapterDto(adapter, config));
            CacheDto newCache = dbCacheService.save(transformCacheDto(cache));
            LookupTableDto newLookupTable = dbLookupTableService.save(
                    transformLookupTableDto(newCache.id(), Objects.requireNonNull(newAdapter.id()), lut));

            // The mapping keeps both the bundle IDs (table and adapter) and the object IDs of the
            // saved entities. The bundle adapter ID is what overrides are keyed by.
            return createMapping(lut.id(), lut.dataAdapterId(), newLookupTable.id(), newCache.id(), newAdapter.id());
        } else {
            List<String> duplicates = new ArrayList<>();
            if (existingAdapter != null) duplicates.add(f("data adapter '%s'", existingAdapter.name()));
            if (existingCache != null) duplicates.add(f("cache '%s'", existingCache.name()));
            if (existingLookupTable != null) duplicates.add(f("lookup table '%s'", existingLookupTable.name()));

            String errorMessage = f("Unable to install lookup table '%s'. Entities [%s] already exist. " +
                    "Delete or rename them and try this action again.", lut.name(), String.join(", ", duplicates));
            throw new DuplicateEntityException(errorMessage);
        }
    }

    /**
     * Each table is deleted before the cache and adapter it references.
     */
    private void rollbackMappings(List<LookupEntityMapping> mappings) {
        for (LookupEntityMapping mapping : mappings) {
            dbLookupTableService.deleteAndPostEventImmutable(mapping.lookupTableObjectId());
            dbCacheService.deleteAndPostEventImmutable(mapping.cacheObjectId());
            dbDataAdapterService.deleteAndPostEventImmutable(mapping.dataAdapterObjectId());
        }
    }

    /**
     * A pack is selected when its ID is in processingPackIds, or when it is core and
     * includeCorePacks is set. Table IDs listed by several packs collapse into one. IDs without a
     * matching table in the processing content are dropped.
     */
    private Set<LookupTableDto> getTargetedLookupTables(BundleMetadata metadata,
                                                        BundleProcessingContent processingContent,
                                                        Set<String> processingPackIds,
                                                        boolean includeCorePacks) {
        final Set<String> lookupTables = metadata.packs()
                .stream()
                .filter(pack -> processingPackIds.contains(pack.id()) || (includeCorePacks && pack.isCore()))
                .flatMap(pack -> pack.lookupTables().stream())
                .collect(Collectors.toSet());
        return processingContent.lookupTables().stream()
                .filter(lut -> lookupTables.contains(lut.id()))
                .collect(Collectors.toSet());
    }

    private LookupEntityMapping createMapping(String lookupTableId, String adapterId, String lutObjectId, String cacheObjectId, String adapterObjectId) {
        return LookupEntityMapping.builder()
                .lookupTableIlluminateId(lookupTableId)
                .lookupTableObjectId(lutObjectId)
                .cacheObjectId(cacheObjectId)
                .dataAdapterId(adapterId)
                .dataAdapterObjectId(adapterObjectId)
                .build();
    }

    private LookupTableDto transformLookupTableDto(String cacheId, String adapterId, LookupTableDto lut)  {
        return LookupTableDto.builder()
                .title(lut.title())
                .description(lut.description())
                .name(lut.name())
                .cacheId(cacheId)
                .dataAdapterId(adapterId)
                .defaultSingleValueType(lut.defaultSingleValueType())
                .defaultSingleValue(lut.defaultSingleValue())
                .defaultMultiValueType(lut.defaultMultiValueType())
                .defaultMultiValue(lut.defaultMultiValue())
                .scope("ILLUMINATE") // Mark as illuminate so we can filter them in the UI
                .build();
    }

    private CacheDto transformCacheDto(CacheDto cache) {
         return CacheDto.builder()
                .title(cache.title())
                .description(cache.description())
                .name(cache.name())
                .config(cache.config())
                .scope("ILLUMINATE") // Mark as illuminate so we can filter them in the UI
                .build();
    }

    private DataAdapterDto transformDataAdapterDto(DataAdapterDto adapter, LookupDataAdapterConfiguration config)  {
        return DataAdapterDto.builder()
                .title(adapter.title())
                .description(adapter.description())
                .name(adapter.name())
                .config(config)
                .scope("ILLUMINATE") // Mark as illuminate so we can filter them in the UI
                .build();
    }

    /**
     * Unlike installLookupEntities, a name clash skips just that table with a warning instead of
     * failing. A bundle table whose cache or adapter is missing throws IllegalStateException,
     * which aborts the loop before any events or mapping inserts.
     */
    public void handleMigration(BundleMetadata metadata, BundleProcessingContent processingContent, Set<String> enabledPackIds) {
        /*
         * On migration, we want to create lookup entities for the enabled packs of the current Illuminate bundle
         * that don't exist yet. Existing mappings are not remapped, and entities with the same names that already
         * exist are left untouched.
         */
        Set<LookupTableDto> enabledLookupTables = getTargetedLookupTables(metadata, processingContent, enabledPackIds, true);
        List<LookupEntityMapping> mappings = new ArrayList<>();
        for (LookupTableDto illuminateLUT : enabledLookupTables) {
            // Look up existing entities with the same names
            Optional<LookupTableDto> existingLUT = dbLookupTableService.get(illuminateLUT.name());
            CacheDto illuminateCache = processingContent.findCache(illuminateLUT.cacheId())
                    .orElseThrow(() -> new IllegalStateException(f("Invalid bundle: no cache with ID %s for Illuminate look up table %s.", illuminateLUT.cacheId(), illuminateLUT.name())));
            DataAdapterDto illuminateAdapter = processingContent.findDataAdapter(illuminateLUT.dataAdapterId())
                    .orElseThrow(() -> new IllegalStateException(f("Invalid bundle: no data adapter with ID %s for Illuminate look up table %s.", illuminateLUT.dataAdapterId(), illuminateLUT.name())));

            Optional<CacheDto> existingCache = dbCacheService.get(illuminateCache.name());
            Optional<DataAdapterDto> existingDataAdapter = dbDataAdapterService.get(illuminateAdapter.name());

            // We have a preexisting cluster entity. Do not overwrite them.
            List<String> existingEntities = new ArrayList<>();
            existingLUT.ifPresent(lookupTableDto -> existingEntities.add(f("lookup table '%s'", lookupTableDto.name())));
            existingCache.ifPresent(cacheDto -> existingEntities.add(f("cache '%s'", cacheDto.name())));
            existingDataAdapter.ifPresent(adapterDto -> existingEntities.add(f("data adapter '%s'", adapterDto.name())));
            if (!existingEntities.isEmpty()) {
                LOG.warn("Illuminate lookup entities [{}] already exist. Rename or delete them, then disable, and re-enable the corresponding Illuminate pack.",
                        String.join(", ", existingEntities));
                continue;
            }

            // The names were checked just above, so this normally succeeds. If it does throw, the
            // table is skipped without a mapping.
            try {
                // Install lookup table entities for a pack
                mappings.add(createNewMapping(illuminateLUT, processingContent));
            } catch (DuplicateEntityException ignored) {}
        }

        postBulkEntityUpdates(mappings);
        mappingService.insertMappings(mappings);
    }

    /**
     * Migrates the paths of existing Illuminate CSV data adapters by removing the Illuminate data directory from them.
     */
    public void handleRemappingMigration(String illuminateDataDir, BundleMetadata metadata, BundleProcessingContent processingContent, Set<String> enabledPackIds) {
        // Retrieve the data adapter IDs for all enabled lookup tables' (enabled packs)
        Set<String> enabledLookupTablesId = getTargetedLookupTables(metadata, processingContent, enabledPackIds, true).stream()
                .map(MongoEntity::id)
                .collect(Collectors.toSet());
        // Only adapters that already have a mapping are considered. Illuminate tables without one
        // are left untouched.
        Set<String> dataAdapterIds = mappingService.getMappingsForIlluminateIds(enabledLookupTablesId).stream()
                .map(LookupEntityMapping::dataAdapterObjectId)
                .collect(Collectors.toSet());

        // Get all Illuminate CSV data adapters from Graylog to verify if they must be remapped.
        // Their paths may still contain the Illuminate data directory, which is removed from them.
        Set<DataAdapterDto> csvAdapters = dbDataAdapterService.findByIds(dataAdapterIds).stream()
                .filter(IlluminateLookupTableServiceFactory::isIlluminateCsvAdapter)
                .collect(Collectors.toSet());
        LOG.debug("Remapping paths for {} existing Illuminate CSV data adapters", csvAdapters.size());

        for (DataAdapterDto dto : csvAdapters) {
            // The cast relies on the isIlluminateCsvAdapter filter above.
            IlluminateCSVFileDataAdapter.Config existingConfig = (IlluminateCSVFileDataAdapter.Config) dto.config();
            // This replaces every occurrence of the directory anywhere in the path, not only a
            // leading one. For example, with "/data/illuminate", the path
            // "/data/illuminate/foo.csv" becomes "/foo.csv".
            String remappedPath = existingConfig.path().replace(illuminateDataDir, "");
            LOG.debug("Remapping [{}] data adapter's old path [{}] to new path [{}]", dto.name(), existingConfig.path(), remappedPath);
            IlluminateCSVFileDataAdapter.Config newConfig = existingConfig.toBuilder()
                    .path(remappedPath)
                    .build();

            // The existing ID is kept so forceSave overwrites the same record. The scope is set to
            // ILLUMINATE again. This method posts no cluster event.
            DataAdapterDto newAdapter = DataAdapterDto.builder()
                    .id(dto.id())
                    .title(dto.title())
                    .description(dto.description())
                    .name(dto.name())
                    .config(newConfig)
                    .scope("ILLUMINATE")
                    .build();
            dbDataAdapterService.forceSave(newAdapter);
        }
    }
}
