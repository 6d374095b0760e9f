package org.zennoren.plugins.datatiering;

import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.zennoren.plugins.datatiering.hotwarm.HotWarmDataTieringConfig;
import org.zennoren.plugins.datatiering.repository.rest.WarmTierRepositoryResource;
import org.zennoren.plugins.datatiering.rollover.Rollover;
import org.zennoren.plugins.datatiering.rollover.RolloverJob;
import org.graylog2.plugin.PluginModule;

/**
 * Binds data tiering: the warm tier repository endpoints, the rollover job and rollover factories,
 * and the hot/warm tiering type of index sets.
 */
public class DataTieringModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(WarmTierRepositoryResource.class);
        install(new FactoryModuleBuilder().build(RolloverJob.Factory.class));
        install(new FactoryModuleBuilder().build(Rollover.Factory.class));
        registerJacksonSubtype(HotWarmDataTieringConfig.class, HotWarmDataTieringConfig.TYPE);
    }
}
