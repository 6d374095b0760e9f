/*
 * Manages data warehouse backend definitions in a MongoDB collection, and the cluster-wide setting
 * that names the active backend. Backends are created, replaced, looked up and deleted here.
 * writeConfig switches the active backend only after checking that the new one exists and its
 * storage can be reached. Leaving a backend or deleting one is refused while catalog entries from
 * DataWarehouseCatalogService still show archived data for it. Changes that affect the active
 * backend are posted on the cluster event bus.
 */
package org.zennoren.plugins.datawarehouse;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.result.InsertOneResult;

import jakarta.inject.Inject;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessException;
import org.zennoren.plugins.datawarehouse.backendaccess.BackendAccessValidatorFactory;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class DataWarehouseBackendService {

    public static final String COLLECTION_NAME = "data_warehouse_backends";

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseBackendService.class);

    private final MongoCollection<DataWarehouseBackendConfig> collection;
    private final ClusterEventBus clusterEventBus;
    private final ClusterConfigService clusterConfigService;
    private final BackendAccessValidatorFactory backendAccessValidatorFactory;
    private final DataWarehouseCatalogService catalogService;

    @Inject
    public DataWarehouseBackendService(MongoCollections mongoCollections,
                                       ClusterEventBus clusterEventBus,
                                       ClusterConfigService clusterConfigService,
                                       BackendAccessValidatorFactory backendAccessValidatorFactory,
                                       DataWarehouseCatalogService catalogService) {

        this.collection = mongoCollections.collection(COLLECTION_NAME, DataWarehouseBackendConfig.class);
        this.clusterEventBus = clusterEventBus;
        this.clusterConfigService = clusterConfigService;
        this.backendAccessValidatorFactory = backendAccessValidatorFactory;
        this.catalogService = catalogService;

        // The unique index on title makes MongoDB reject a second backend with an existing title,
        // so findBackendByTitle matches at most one document.
        collection.createIndex(Indexes.ascending("title"), new IndexOptions().unique(true));
    }

    public DataWarehouseConfig getConfig() {
        // When no config has been stored yet, this returns a config with a null active backend,
        // which isEnabled treats as disabled.
        return clusterConfigService.getOrDefault(DataWarehouseConfig.class, new DataWarehouseConfig(null));
    }

    public boolean isEnabled() {
        return isEnabled(getConfig());
    }

    /**
     * Enabled means the config names an active backend that is still in the collection; a dangling
     * id is logged and reported as disabled rather than failing.
     */
    public boolean isEnabled(DataWarehouseConfig config) {

        final var activeBackend = config.activeBackend();

        if (activeBackend != null) {
            if (getBackend(activeBackend).isPresent()) {
                return true;
            }
            LOG.warn("Configured active backend <{}> doesn't exist", activeBackend);
        }

        return false;
    }

    /**
     * An unchanged config returns early without writing or posting. Otherwise all checks run
     * before the config is persisted and the event posted, so any exception leaves both the stored
     * config and listeners untouched.
     */
    public DataWarehouseConfig writeConfig(@NotNull DataWarehouseConfig config) {
        Objects.requireNonNull(config, "config cannot be null");
        final var oldConfig = getConfig();

        if (config.equals(oldConfig)) {
            LOG.debug("Config didn't change: {}", config);
            return config;
        }

        // The equals call is also false when the new active backend is null, so clearing the
        // backend counts as a switch and is blocked in the same way. Example: old "b1" with an
        // entry of 10 records and new null throws IllegalStateException naming that entry's stream
        // title.
        if (StringUtils.isNotBlank(oldConfig.activeBackend()) && !oldConfig.activeBackend().equals(config.activeBackend())) {
            var streamTitlesWithData = getArchivesByBackend(oldConfig.activeBackend()).stream()
                    .map(CatalogEntry::lastKnownStreamTitle)
                    .collect(Collectors.toSet());

            if (!streamTitlesWithData.isEmpty()) {
                throw new IllegalStateException(f("Not able to switch active backend. Please disable data warehouse and delete the complete archive for streams: %s", streamTitlesWithData));
            }
        }

        final DataWarehouseBackendUpdateEvent updateEvent;

        // A blank or null active backend means disabled, so no lookup or access test is done and a
        // disabled event is posted.
        if (StringUtils.isNotBlank(config.activeBackend())) {

            //Does the backend exist?
            Optional<DataWarehouseBackendConfig> optionalBackend = getBackend(config.activeBackend());

            if (optionalBackend.isEmpty()) {
                throw new IllegalArgumentException("The backend cannot be found: " + config.activeBackend());
            }

            DataWarehouseBackendSettingsDTO backendSettingsDTO = optionalBackend.get().settings();
            validateBackendAccess(backendSettingsDTO);
            // get() cannot fail here because the empty case threw above.
            updateEvent = optionalBackend.map(DataWarehouseBackendUpdateEvent::forBackend).get();
        } else {
            updateEvent = DataWarehouseBackendUpdateEvent.disabled();
        }

        clusterConfigService.write(config);
        clusterEventBus.post(updateEvent);

        return config;
    }

    /**
     * A failed access test becomes an IllegalArgumentException carrying only the original message,
     * the same type writeConfig throws for an unknown backend.
     */
    private void validateBackendAccess(DataWarehouseBackendSettingsDTO backendSettingsDTO) throws IllegalArgumentException {
        try {
            backendAccessValidatorFactory.create(backendSettingsDTO).testAccess();
        } catch (BackendAccessException accessException) {
            throw new IllegalArgumentException(accessException.getMessage());
        }
    }

    public List<DataWarehouseBackendConfig> allBackends() {
        try (Stream<DataWarehouseBackendConfig> stream = MongoUtils.stream(collection.find())) {
            return stream.toList();
        }
    }

    /**
     * A non-null id means replace in place. For the active backend, the settings must pass an
     * access test before writing, and the update event carries the new settings; other backends
     * are replaced without a test or event. replaceOne without options does not upsert, so an
     * unknown id changes nothing, yet newConfig is still returned.
     */
    public DataWarehouseBackendConfig saveBackend(DataWarehouseBackendConfig newConfig) {

        if (Objects.nonNull(newConfig.id())) {

            if (newConfig.id().equals(getConfig().activeBackend())) {

                validateBackendAccess(newConfig.settings());

                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
                clusterEventBus.post(DataWarehouseBackendUpdateEvent.forBackend(newConfig));

            } else {
                collection.replaceOne(MongoUtils.idEq(newConfig.id()), newConfig);
            }

            return newConfig;
        }

        final InsertOneResult insertOneResult = collection.insertOne(newConfig);
        // The input carries no id, so a copy holding the id generated by the insert is returned.
        return newConfig.toBuilder().id(MongoUtils.insertedIdAsString(insertOneResult)).build();
    }

    public Optional<DataWarehouseBackendConfig> getBackend(String backendId) {
        // first() yields null when nothing matches, which becomes an empty Optional.
        return Optional.ofNullable(collection.find(MongoUtils.idEq(backendId)).first());
    }

    public Optional<DataWarehouseBackendConfig> findBackendByTitle(String title) {
        return Optional.ofNullable(collection.find(Filters.eq("title", title)).first());
    }

    /**
     * The returned Optional is empty when no backend had this id.
     */
    public Optional<DataWarehouseBackendConfig> deleteBackend(String backendId) {
        Set<String> streamTitlesWithData = getArchivesByBackend(backendId).stream()
                .map(CatalogEntry::lastKnownStreamTitle)
                .collect(Collectors.toSet());

        if (!streamTitlesWithData.isEmpty()) {
            throw new IllegalStateException(f("Not able to delete backend. Please disable data warehouse and delete the complete archive for streams: %s", streamTitlesWithData));
        }
        return Optional.ofNullable(collection.findOneAndDelete(MongoUtils.idEq(backendId)));
    }

    /**
     * Entries are read through a stream closed by try-with-resources. Filter example: no
     * identifier and count 0 is skipped; no identifier and count 5 is kept; a null count with no
     * identifier is skipped without unboxing null.
     */
    private Set<CatalogEntry> getArchivesByBackend(String backendId) {
        try (Stream<CatalogEntry> catalogEntryStream = catalogService.findByBackendId(backendId)) {
            return catalogEntryStream
                    .filter(catalogEntry -> {
                        var recordCount = catalogEntry.recordCount();
                        // An entry counts as archived data if it has an iceberg table or a positive record count
                        return catalogEntry.icebergTableIdentifier() != null || (recordCount != null && recordCount > 0);
                    }).collect(Collectors.toSet());
        }
    }
}
