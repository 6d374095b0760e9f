/*
 * Registers the data warehouse plugin with the server's dependency injection. When disabled, it
 * contributes no configuration beans and only registers the JSON type names of the three scheduler
 * jobs' config and data classes. When enabled, it adds those jobs, the assisted-inject factories,
 * a separate journal with its signal, the filtered output, REST resources, permissions,
 * migrations, eager singletons and service bindings. configure returns early in the disabled case,
 * so nothing else is bound.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Set;
import java.util.concurrent.Semaphore;

import org.zennoren.plugins.datawarehouse.archive.DataWarehouseDeletionJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseOptimizeJob;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseRetrievalJob;
import org.zennoren.plugins.datawarehouse.audit.DataWarehouseAuditEventTypes;
import org.zennoren.plugins.datawarehouse.backendaccess.FSBackendAccessValidationEventHandler;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergConfiguration;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.migration.V20240715065605_DeleteInstantArchving;
import org.zennoren.plugins.datawarehouse.migration.V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig;
import org.zennoren.plugins.datawarehouse.migration.V20240813151532_MigrateDWHRestoreJob;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseArchiveSelectionService;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseFilterCreationValidator;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalConfig;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalProvider;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalReader;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseOutput;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseBackendResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseResource;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseRestPermissions;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseSettingsProvider;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseStreamDeletionGuard;
import org.zennoren.plugins.views.search.explain.StreamQueryExplainer;
import org.graylog2.Configuration;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.shared.journal.Journal;
import org.graylog2.streams.filters.DestinationFilterCreationValidator;

public class DataWarehouseModule extends PluginModule {

    /**
     * Read by both getConfigBeans and configure to decide whether the plugin contributes anything
     * beyond the job subtypes.
     */
    private final boolean enabled;
    private final Configuration configuration;

    public DataWarehouseModule(Configuration configuration, boolean enabled) {
        this.enabled = enabled;
        this.configuration = configuration;
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // When disabled, the journal and Iceberg configuration beans are not contributed at all.
        if (!enabled) {
            return Set.of();
        }
        return Set.of(new DataWarehouseJournalConfig(configuration), new DataWarehouseIcebergConfiguration());
    }

    @Override
    protected void configure() {
        if (!enabled) {
            // the plugin is disabled, but the job config and data subtypes stay registered
            registerJacksonSubtype(DataWarehouseRetrievalJob.Data.class, "data-warehouse-retrieval-v1");
            registerJacksonSubtype(DataWarehouseRetrievalJob.Config.class, "data-warehouse-retrieval-v1");
            registerJacksonSubtype(DataWarehouseDeletionJob.Data.class, "data-warehouse-delete-v1");
            registerJacksonSubtype(DataWarehouseDeletionJob.Config.class, "data-warehouse-delete-v1");
            registerJacksonSubtype(DataWarehouseOptimizeJob.Data.class, "data-warehouse-optimize-v1");
            registerJacksonSubtype(DataWarehouseOptimizeJob.Config.class, "data-warehouse-optimize-v1");
            // Returning here skips every binding below, including the runtime service and the
            // journal.
            return;
        }

        addDataWarehouseJobs();

        installDataWarehouseFactories();

        addJournalBindings();

        // Registers the output under the name "data-warehouse" for filtered message routing.
        addFilteredMessageOutput("data-warehouse", DataWarehouseOutput.class);

        // setBinding overrides any default of this OptionalBinder, so while the plugin is enabled,
        // destination filter creation goes through the data warehouse validator.
        OptionalBinder.newOptionalBinder(binder(), DestinationFilterCreationValidator.class)
                .setBinding()
                .to(DataWarehouseFilterCreationValidator.class);

        addPluginUISettingsProvider("org.zennoren.plugins.storage.data_warehouse", DataWarehouseSettingsProvider.class);
        addStreamDeletionGuard(DataWarehouseStreamDeletionGuard.class);
        addMigration(V20240715065605_DeleteInstantArchving.class);
        addMigration(V20240730080120_AddRuntimeDefaultValuesToDataWarehouseConfig.class);
        addMigration(V20240813151532_MigrateDWHRestoreJob.class);

        bind(IcebergCatalogFactory.class).in(Scopes.SINGLETON);
        bind(DataWarehouseJournalWriter.class).in(Scopes.SINGLETON);
        // Eager singletons are built when the injector is created rather than on first injection.
        bind(DataWarehouseService.class).asEagerSingleton();
        bind(DataWarehouseEstimationService.class).asEagerSingleton();
        bind(DataWarehouseArchiveSelectionService.class).asEagerSingleton();
        // Same OptionalBinder override, here for stream query explaining.
        OptionalBinder.newOptionalBinder(binder(), StreamQueryExplainer.class)
                .setBinding()
                .to(DataWarehouseStreamQueryExplainer.class);
        bind(FSBackendAccessValidationEventHandler.class).asEagerSingleton();
        bind(DataWarehouseNotificationService.class).asEagerSingleton();

        addRestResources();
        // Adds the runtime service, in singleton scope, to the set bound by serviceBinder.
        serviceBinder().addBinding().to(DataWarehouseRuntimeService.class).in(Scopes.SINGLETON);
    }

    private void addRestResources() {
        addRestResource(DataWarehouseResource.class);
        addRestResource(DataWarehouseBackendResource.class);
        addRestResource(DataWarehouseConfigResource.class);
        addPermissions(DataWarehouseRestPermissions.class);
        addAuditEventTypes(DataWarehouseAuditEventTypes.class);
    }

    private void installDataWarehouseFactories() {
        // FactoryModuleBuilder generates implementations of these factory interfaces that mix
        // injected dependencies with the arguments passed to create, as
        // readerFactory.create(catalog) does in the estimation service.
        install(new FactoryModuleBuilder()
                .build(DataWarehouseReader.Factory.class));
        install(new FactoryModuleBuilder()
                .build(DataWarehouseJournalReader.Factory.class));
        install(new FactoryModuleBuilder().build(DataWarehouseCatalogRefreshService.Factory.class));
    }

    private void addJournalBindings() {
        // Provide the DataWarehouse Journal
        bind(Journal.class)
                .annotatedWith(DataWarehouseJournal.class)
                .toProvider(DataWarehouseJournalProvider.class);
        // One Semaphore instance with zero permits is shared by every injection point annotated
        // with DataWarehouseJournalSignal, so an acquire blocks until some holder releases a
        // permit.
        bind(Semaphore.class)
                .annotatedWith(DataWarehouseJournalSignal.class)
                .toInstance(new Semaphore(0));
        // The same provider class that supplies the annotated Journal is also registered through
        // serviceBinder, in singleton scope.
        serviceBinder().addBinding().toProvider(DataWarehouseJournalProvider.class).in(Scopes.SINGLETON);
    }

    private void addDataWarehouseJobs() {
        // Each job is registered under its versioned type name together with its factory, config
        // and data classes.
        addSchedulerJob("data-warehouse-retrieval-v1",
                DataWarehouseRetrievalJob.class,
                DataWarehouseRetrievalJob.Factory.class,
                DataWarehouseRetrievalJob.Config.class,
                DataWarehouseRetrievalJob.Data.class);
        addSchedulerJob("data-warehouse-delete-v1",
                DataWarehouseDeletionJob.class,
                DataWarehouseDeletionJob.Factory.class,
                DataWarehouseDeletionJob.Config.class,
                DataWarehouseDeletionJob.Data.class);
        addSchedulerJob("data-warehouse-optimize-v1",
                DataWarehouseOptimizeJob.class,
                DataWarehouseOptimizeJob.Factory.class,
                DataWarehouseOptimizeJob.Config.class,
                DataWarehouseOptimizeJob.Data.class);

    }
}
