/*
 * Registers the plugin's settings bean and its Guice bindings. BundleDao is bound to
 * MongoBundleDao and IlluminateHubClient to IlluminateHubClientImpl. InstallTask instances come
 * from an assisted-inject factory. PipelineService is rebound to the on-disk service only when
 * development mode is on.
 */
package org.zennoren.plugins.illuminate;

import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.util.Set;

import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.MongoBundleDao;
import org.zennoren.plugins.illuminate.development.OnDiskPipelineService;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClient;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateHubClientImpl;
import org.zennoren.plugins.illuminate.installation.status.InstallTask;
import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * Binds Illuminate: its settings, the bundle store, the hub client, the install tasks, and in
 * development mode the pipelines kept on disk.
 */
public class IlluminateModule extends PluginModule {
    /**
     * configure() reads the development flag from this same object, so the PipelineService binding
     * depends on the values this object holds when configure() runs.
     */
    private final IlluminateConfiguration configuration = new IlluminateConfiguration();

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(configuration);
    }

    @Override
    protected void configure() {
        bind(BundleDao.class).to(MongoBundleDao.class);
        bind(IlluminateHubClient.class).to(IlluminateHubClientImpl.class);
        // FactoryModuleBuilder generates the implementation of InstallTask.Factory, so no
        // hand-written factory class is bound.
        install(new FactoryModuleBuilder().build(InstallTask.Factory.class));
        // Registers the CSV adapter's config class as a Jackson subtype, so adapter configs of
        // that type can be deserialized polymorphically.
        registerJacksonSubtype(IlluminateCSVFileDataAdapter.Config.class);
        // Outside development mode this module makes no PipelineService binding at all.
        if (configuration.isDevelopmentModeEnabled()) {
            bind(PipelineService.class).to(OnDiskPipelineService.class);
        }
    }
}
