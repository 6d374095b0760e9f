package org.zennoren.plugins.securityapp.sigma;

import com.google.inject.Scopes;

import java.util.Set;

import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;

/**
 * Sigma rules: the rule service, created at start so it hears of deleted streams, the event
 * processor config of rule event definitions, the settings, and the periodic status sync.
 */
public class SigmaModule extends PluginModule {
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of(new SigmaConfiguration());
    }

    @Override
    protected void configure() {
        bind(SigmaRuleService.class).asEagerSingleton();
        registerJacksonSubtype(SigmaEventProcessorConfig.class, SigmaEventProcessorConfig.TYPE_NAME);
        serviceBinder().addBinding().to(SigmaRuleStatusSyncPeriodical.class).in(Scopes.SINGLETON);
    }
}
