/*
 * Guice module that wires the security app into the server. It registers an entity scope,
 * permissions, migrations, a view resolver, REST resources, audit event types, a risk-score event
 * modifier, metrics installation and indexing, a search validator and exception mappers. The
 * threat-coverage feature flag is read once in the constructor and decides whether the coverage
 * resource and its three service bindings are registered. getConfigBeans hands the server a
 * SecurityAppConfiguration so its parameters are read.
 */
package org.zennoren.plugins.securityapp;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.securityapp.dashboards.SecurityViewResolver;
import org.zennoren.plugins.securityapp.dashboards.V20220222140000_InitializeSecurityViews;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventNotificationResource;
import org.zennoren.plugins.securityapp.events.rest.SecurityEventResource;
import org.zennoren.plugins.securityapp.events.searchtype.SecurityEventPermissionsValidator;
import org.zennoren.plugins.securityapp.exceptions.RequestEntityTooLargeExceptionMapper;
import org.zennoren.plugins.securityapp.exceptions.TooManyRequestsExceptionMapper;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexer;
import org.zennoren.plugins.securityapp.metrics.SecurityAppMetricsIndexerProvider;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsSearchInstaller;
import org.zennoren.plugins.securityapp.migrations.V20240130141000_UpdateEventsIndexMapping;
import org.zennoren.plugins.securityapp.migrations.V20240410160000_InstallSecurityMetrics;
import org.zennoren.plugins.securityapp.mitre.resource.MitreThreatCoverageResource;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateService;
import org.zennoren.plugins.securityapp.mitre.service.ThreatCoverageSystemStateServiceImpl;
import org.zennoren.plugins.securityapp.mitre.service.coverage.ComplexCoverageCalculator;
import org.zennoren.plugins.securityapp.mitre.service.coverage.CoverageCalculator;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.db.StaticReferencedSearch;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.plugin.PluginConfigBean;

public class SecurityAppModule extends ViewsModule {
    /**
     * Feature flag name looked up in FeatureFlags.
     */
    public static final String FEATURE_FLAG_THREAT_COVERAGE = "threat_coverage";

    private final boolean threatCoverageEnabled;

    @Inject
    public SecurityAppModule(FeatureFlags featureFlags) {
        // The result is stored in a final field. Changing the flag later has no effect on this
        // module instance.
        threatCoverageEnabled = featureFlags.isOn(FEATURE_FLAG_THREAT_COVERAGE);
    }

    public Set<? extends PluginConfigBean> getConfigBeans() {
        // Returns a new instance on each call, holding the field defaults until the configuration
        // is processed.
        return Collections.singleton(new SecurityAppConfiguration());
    }

    @Override
    protected void configure() {
        // Events in the security app are scoped by SecurityEventScope.
        addEntityScope(SecurityEventScope.class);

        addPermissions(SecurityAppPermissions.class);

        addMigration(V20220222140000_InitializeSecurityViews.class);

        // Register view resolver.
        installViewResolver(SecurityViewResolver.NAME, SecurityViewResolver.class);

        // Register resources/endpoints.
        addRestResource(SecurityEventResource.class);
        // These two resources are registered whatever the flag says, unlike the coverage resource
        // below.
        addRestResource(SecurityEventNotificationResource.class);
        // The coverage resource and the three bindings it relies on are added together. With the
        // flag off, none of these interfaces has a binding in this module.
        if (threatCoverageEnabled) {
            addRestResource(MitreThreatCoverageResource.class);
            bind(MitreStatusService.class).to(MitreStatusServiceImpl.class);
            bind(ThreatCoverageSystemStateService.class).to(ThreatCoverageSystemStateServiceImpl.class);
            // ComplexCoverageCalculator is the coverage implementation bound here.
            bind(CoverageCalculator.class).to(ComplexCoverageCalculator.class);
        }

        addAuditEventTypes(SecurityEventAuditEventTypes.class);
        addAuditEventTypes(SecurityEventNotificationAuditEventTypes.class);

        addMigration(V20240130141000_UpdateEventsIndexMapping.class);
        // The same class is registered in two roles: as a search type supplier for event queries
        // and as an event modifier.
        addEventQuerySearchTypeSupplier(RiskScoreEventModifier.class);
        addEventModifier(RiskScoreEventModifier.class);

        // As an eager singleton, the installer is constructed when the injector is created, not on
        // first injection.
        bind(SecurityMetricsInstaller.class).asEagerSingleton();
        addMigration(V20240410160000_InstallSecurityMetrics.class);
        // loadSearch runs while the module is being configured, so any exception it throws aborts
        // configure(). Only the loaded search's ID is kept as a static referenced search.
        addStaticReferencedSearch(new StaticReferencedSearch(SecurityMetricsSearchInstaller.loadSearch().id()));

        // With no scope on this binding, the provider is asked for an indexer each time one is
        // injected.
        bind(SecurityAppMetricsIndexer.class).toProvider(SecurityAppMetricsIndexerProvider.class);

        registerSearchValidator(SecurityEventPermissionsValidator.class);

        // exception mappers
        addJerseyExceptionMapper(TooManyRequestsExceptionMapper.class);
        // These mappers turn the two exception types into HTTP responses through Jersey.
        addJerseyExceptionMapper(RequestEntityTooLargeExceptionMapper.class);
    }
}
