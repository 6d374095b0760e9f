/*
 * Keeps the data warehouse catalog in step with one Iceberg catalog and with the archiving
 * configurations, acting only while this node is leader. It subscribes to the event bus for leader
 * changes, table creation, commit and deletion, and archiving config updates and deletes. Each
 * handler checks leadership and queues its work on a single-threaded executor, so catalog changes
 * from one instance run one at a time in submission order. A full sync reads every table and every
 * archiving config, adds missing catalog data and removes orphaned entries. The executor is
 * created in startUp and drained in shutDown, following Guava's AbstractIdleService lifecycle.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Streams;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;

import io.opentelemetry.instrumentation.annotations.WithSpan;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.NamespaceMetadata;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableCommittedEvent;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableCreatedEvent;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableDeletedEvent;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.graylog2.cluster.leader.LeaderChangedEvent;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataWarehouseCatalogRefreshService extends AbstractIdleService {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseCatalogRefreshService.class);
    private final DataWarehouseCatalogService catalogService;
    private final IcebergCatalog icebergCatalog;
    private final DataWarehouseReader dataWarehouseReader;
    private final LeaderElectionService leaderElectionService;
    private final DataWarehouseConfigurationService dataWarehouseConfigurationService;
    private final EventBus eventBus;
    /**
     * Not final: it is set in startUp or injected by tests through setExecutorService, and read by
     * submitEventTask and shutDown.
     */
    private ExecutorService executorService;

    @Inject
    public DataWarehouseCatalogRefreshService(DataWarehouseCatalogService catalogService,
                                              @Assisted IcebergCatalog icebergCatalog,
                                              @Assisted DataWarehouseReader dataWarehouseReader,
                                              EventBus eventBus,
                                              LeaderElectionService leaderElectionService,
                                              DataWarehouseConfigurationService dataWarehouseConfigurationService) {

        this.catalogService = catalogService;
        this.icebergCatalog = icebergCatalog;
        this.dataWarehouseReader = dataWarehouseReader;
        this.leaderElectionService = leaderElectionService;
        this.dataWarehouseConfigurationService = dataWarehouseConfigurationService;
        this.eventBus = eventBus;
        // Handlers can be invoked from here on, possibly before startUp has created the executor;
        // submitEventTask logs any submit failure instead of throwing.
        this.eventBus.register(this);

        // If we are started as leader, we need to go through all archive configs and make sure we have all table infos in the catalog
        if (leaderElectionService.isLeader()) {
            // This first sync runs on the constructing thread, not the executor, and any exception
            // it throws escapes the constructor.
            fullSync();
        }
    }

    @VisibleForTesting
    void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    /**
     * Assisted-injection factory: the Iceberg catalog and reader are supplied per instance, and
     * the other constructor arguments come from the injector.
     */
    public interface Factory {
        DataWarehouseCatalogRefreshService create(IcebergCatalog icebergCatalog, DataWarehouseReader dataWarehouseReader);
    }

    @Override
    protected void startUp() throws Exception {
        LOG.debug("Starting catalog refresh service: {}", icebergCatalog.name());
        // An executor set beforehand, as in tests, is kept. Otherwise a daemon thread named after
        // the catalog is used, so it does not keep the JVM alive.
        if (executorService == null) {
            setExecutorService(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat(StringUtils.f("dwh-catalog-refresh-service[%s]", icebergCatalog.name()))
                    .build()));
        }
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.debug("Shutting down catalog refresh service: {}", icebergCatalog.name());
        // Unregistering first stops new tasks from being queued. Tasks already queued get up to
        // one minute to finish; if they do not, only a warning is logged and the executor is not
        // forced down.
        eventBus.unregister(this);
        if (executorService != null) {
            executorService.shutdown();
            if (!executorService.awaitTermination(1, TimeUnit.MINUTES)) {
                LOG.warn("Failed to shut down catalog refresh service executor");
            }
        }
    }

    @WithSpan
    private void submitEventTask(Object event, Runnable task) {
        try {
            LOG.debug("Submitting event task: {}", event);
            executorService.submit(() -> {
                try {
                    LOG.debug("Running task for event: {}", event);
                    Stopwatch sw = Stopwatch.createStarted();
                    task.run();
                    LOG.debug("Task finished in {} ms for event: {}", sw.stop().elapsed(TimeUnit.MILLISECONDS), event);
                } catch (Exception e) {
                    LOG.error("Error executing task for event: {}", event, e);
                }
            });
        } catch (Exception e) {
            LOG.error("Failed to submit task for event: {}", event, e);
        }
    }

    @Subscribe
    @WithSpan
    public void handleLeaderChangedEvent(LeaderChangedEvent leaderChangedEvent) {
        // Leadership is checked when the event arrives; the queued work does not check it again
        // when it runs later.
        if (leaderElectionService.isLeader()) {
            // On event, go through all archive configs and make sure we have all table infos in the catalog
            submitEventTask(leaderChangedEvent, this::fullSync);
        }
    }

    @Subscribe
    @WithSpan
    public void handleTableCommitted(TableCommittedEvent event) {
        if (leaderElectionService.isLeader()) {
            // Commit and creation events take the same path: statistics and namespace metadata for
            // the one table are loaded and merged into the catalog.
            submitEventTask(event, () -> catalogService.populateCatalogFromIcebergTables(getTableInfos(List.of(event.tableIdentifier()))));
        }
    }

    @Subscribe
    @WithSpan
    public void handleTableCreated(TableCreatedEvent event) {
        if (leaderElectionService.isLeader()) {
            submitEventTask(event, () -> catalogService.populateCatalogFromIcebergTables(getTableInfos(List.of(event.tableIdentifier()))));
        }
    }

    @Subscribe
    @WithSpan
    public void handleTableDeleted(TableDeletedEvent event) {
        if (leaderElectionService.isLeader()) {
            submitEventTask(event, () -> {
                // Only a table that some catalog entry references is handled. Its identifier is
                // cleared from the catalog. The entry itself is deleted only when its archiving
                // config no longer exists and it has no restore history; otherwise it stays
                // without a table. Both checks use the entry as read before clearing.
                catalogService.findByIcebergTableIdentifier(event.tableIdentifier()).ifPresent(catalogEntry -> {
                    catalogService.clearTableIdentifiers(List.of(event.tableIdentifier()));
                    if (dataWarehouseConfigurationService.get(catalogEntry.archiveConfigId()).isEmpty() && CollectionUtils.isEmpty(catalogEntry.restoreHistory())) {
                        catalogService.delete(catalogEntry);
                    }
                });
            });
        }
    }

    @Subscribe
    @WithSpan
    public void handleDataWareHouseArchivingConfigUpdate(DataWarehouseArchivingConfigUpdateEvent configUpdateEvent) {
        if (leaderElectionService.isLeader()) {
            submitEventTask(configUpdateEvent, () -> {
                // Config ids that no longer resolve, for example because the config was deleted
                // meanwhile, are skipped. An event whose ids all fail to resolve passes an empty
                // list.
                List<DataWarehouseArchivingConfiguration> configList = new ArrayList<>();
                for (final String configId : configUpdateEvent.configIds()) {
                    dataWarehouseConfigurationService.get(configId).ifPresent(configList::add);
                }
                catalogService.populateCatalogFromArchiveConfigs(configList);
            });
        }
    }

    @Subscribe
    @WithSpan
    public void handleInstantArchivingConfigDelete(DataWarehouseConfigDeleteEvent configDeleteEvent) {
        if (leaderElectionService.isLeader()) {
            // The deleted config's id is passed as the single orphan to remove from the catalog.
            submitEventTask(configDeleteEvent, () -> catalogService.removeOrphans(List.of(configDeleteEvent.configId())));
        }
    }

    @WithSpan
    private void fullSync() {
        final List<DataWarehouseArchivingConfiguration> allArchivingConfigs = dataWarehouseConfigurationService.all();
        final List<TableIdentifier> allTableIdentifiers = icebergCatalog.listTables();
        populateTableInfoFromIcebergCatalog(allTableIdentifiers);
        synchronizeArchiveConfigs(allArchivingConfigs);
    }

    private void synchronizeArchiveConfigs(List<DataWarehouseArchivingConfiguration> allArchivingConfigs) {
        // Example: configs a and b with catalog entries for a, c and c give the orphan list [c],
        // since distinct drops the repeat.
        List<String> configIds = allArchivingConfigs.stream().map(DataWarehouseArchivingConfiguration::id).toList();
        // Orphans are the catalog's config ids that are missing from the current configs. With no
        // configs, every entry's config id is one.
        catalogService.removeOrphans(Streams.stream(catalogService.find()).map(CatalogEntry::archiveConfigId)
                .filter(configId -> !configIds.contains(configId)).distinct().toList());
        // Populating follows orphan removal and uses the full current config list.
        catalogService.populateCatalogFromArchiveConfigs(allArchivingConfigs);
    }

    /**
     * Both catalog calls receive the same list, built once from the given identifiers; tables
     * dropped by getTableInfos are absent from it.
     */
    private void populateTableInfoFromIcebergCatalog(List<TableIdentifier> allTableIdentifiers) {
        final var tableInfos = getTableInfos(allTableIdentifiers);
        catalogService.populateCatalogFromIcebergTables(tableInfos);
        catalogService.clearOrphanTableIdentifiers(tableInfos);
    }

    /**
     * Builds one TableInfo per table whose namespace has metadata in the Iceberg catalog; tables
     * without it are dropped. Metadata is loaded once per table, even when tables share a
     * namespace.
     */
    private List<TableInfo> getTableInfos(List<TableIdentifier> tableIdentifiers) {
        return tableIdentifiers.stream()
                .flatMap(tableIdentifier -> {
                    Optional<NamespaceMetadata> namespaceMetadata = icebergCatalog.loadMetadata(tableIdentifier.namespace());
                    if (namespaceMetadata.isEmpty()) {
                        return Stream.empty();
                    }
                    // Statistics are optional: an IOException is logged and the TableInfo is still
                    // built with null statistics, so one unreadable table does not stop the
                    // others.
                    TableStatistics tableStats = null;
                    try {
                        tableStats = dataWarehouseReader.getTableStatistics(tableIdentifier);
                    } catch (IOException e) {
                        LOG.warn("Unable to get statistics for iceberg table <{}>", tableIdentifier);
                    }
                    return Stream.of(new TableInfo(tableIdentifier, namespaceMetadata.get(), tableStats));
                }).toList();
    }
}
