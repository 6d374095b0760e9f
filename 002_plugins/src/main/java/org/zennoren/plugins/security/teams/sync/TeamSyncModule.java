/*
 * Guice module that wires the team-sync backends and the Okta API client through assisted-inject
 * factories, and tells Jackson which class each config type name stands for.
 */
package org.zennoren.plugins.security.teams.sync;

import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.graylog2.plugin.PluginModule;

/**
 * Binds the team-sync backends: each backend's factory is keyed by its config type, which
 * DBTeamSyncBackendsService looks up, and each config type is a Jackson subtype.
 */
public class TeamSyncModule extends PluginModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(OktaAPIClient.Factory.class));

        // A map from config type name to backend factory; adding a backend takes one factory
        // binding here and one subtype registration below, both under the same name.
        final MapBinder<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> backendFactories =
                MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<TeamSyncBackend.Factory<? extends TeamSyncBackend>>() {});

        install(new FactoryModuleBuilder().build(OktaTeamSyncBackend.Factory.class));
        backendFactories.addBinding(OktaTeamSyncBackendConfig.TYPE_NAME).to(OktaTeamSyncBackend.Factory.class);

        // Without these registrations, reading a stored config whose type is okta fails, because
        // the polymorphic config interfaces cannot resolve that name.
        registerJacksonSubtype(OktaTeamSyncBackendConfig.class, OktaTeamSyncBackendConfig.TYPE_NAME);
        registerJacksonSubtype(OktaAuthServiceBackendConfig.class, OktaAuthServiceBackendConfig.TYPE_NAME);
    }
}
