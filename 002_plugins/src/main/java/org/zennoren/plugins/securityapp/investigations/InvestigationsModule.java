/*
 * Guice module that wires the investigations feature into the server. It registers permissions,
 * audit event types, REST resources, a notification service, overrides for stream permissions and
 * the adapter, database migrations, an index template, a notification type, Jackson subtypes and a
 * search validator. The AI summary and AI config resources, with their services, are bound only
 * when the investigation_report_by_ai feature flag is on. That flag is read once in the
 * constructor, and configure uses the stored value. getConfigBeans supplies one
 * InvestigationsConfiguration as the module's config bean.
 */
package org.zennoren.plugins.securityapp.investigations;

import com.google.inject.Scopes;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.OptionalBinder;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.migrations.V20230119151200_CreateInvestigationStatuses;
import org.zennoren.plugins.migrations.V20230124151200_CreateInvestigationPriorities;
import org.zennoren.plugins.securityapp.investigations.ai.config.AIConfigResource;
import org.zennoren.plugins.securityapp.investigations.ai.service.AIProxyClient;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryService;
import org.zennoren.plugins.securityapp.investigations.ai.service.InvestigationSummaryServiceImpl;
import org.zennoren.plugins.securityapp.investigations.ai.service.QuotaService;
import org.zennoren.plugins.securityapp.investigations.ai.service.TermsAndConsentsService;
import org.zennoren.plugins.securityapp.investigations.audit.InvestigationAuditEventTypes;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationMessageIndexTemplateProvider;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationPermittedStreams;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapter;
import org.zennoren.plugins.securityapp.investigations.index.InvestigationsAdapterProvider;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotification;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfig;
import org.zennoren.plugins.securityapp.investigations.notification.CreateInvestigationNotificationConfigEntity;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationNotificationService;
import org.zennoren.plugins.securityapp.investigations.notification.InvestigationsEmailSenderTask;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationConfigResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationPermissions;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationResource;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummaryResource;
import org.zennoren.plugins.securityapp.investigations.rest.PriorityResource;
import org.zennoren.plugins.securityapp.investigations.rest.StatusResource;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsList;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListEntity;
import org.zennoren.plugins.securityapp.investigations.searchtype.InvestigationsListPermissionsValidator;
import org.zennoren.plugins.securityapp.investigations.widget.InvestigationsWidgetConfigDTO;
import org.zennoren.plugins.securityapp.migrations.V20230131153000_AddInvestigationsIndexSetsAndStreams;
import org.zennoren.plugins.securityapp.migrations.V20230605205600_ConsolidateInvestigationNotes;
import org.zennoren.plugins.securityapp.migrations.V20240617213300_ApplyInvestigationMessagesIndexMapping;
import org.zennoren.plugins.views.ViewsModule;
import org.zennoren.plugins.views.search.rest.PermittedStreams;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.indexer.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;

public class InvestigationsModule extends ViewsModule {
    /**
     * Feature flag name checked in the constructor to decide whether the AI summary bindings are
     * added.
     */
    public static final String FEATURE_FLAG_INVESTIGATION_SUMMARY = "investigation_report_by_ai";
    private final boolean investigationSummaryEnabled;

    @Inject
    public InvestigationsModule(FeatureFlags featureFlags) {
        // The flag is evaluated once here, so configure sees the value it had when the module was
        // constructed.
        this.investigationSummaryEnabled = featureFlags.isOn(FEATURE_FLAG_INVESTIGATION_SUMMARY);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.singleton(new InvestigationsConfiguration());
    }

    @Override
    protected void configure() {
        addPermissions(InvestigationPermissions.class);

        addAuditEventTypes(InvestigationAuditEventTypes.class);

        addRestResource(InvestigationResource.class);

        // With the flag off, neither AI resource is registered and this module gives
        // InvestigationSummaryService and the three AI services no binding.
        if (investigationSummaryEnabled) {
            addRestResource(InvestigationSummaryResource.class);
            addRestResource(AIConfigResource.class);
            bind(InvestigationSummaryService.class).to(InvestigationSummaryServiceImpl.class);
            // Eager singletons are created when the injector starts rather than on first use.
            bind(AIProxyClient.class).asEagerSingleton();
            bind(QuotaService.class).asEagerSingleton();
            bind(TermsAndConsentsService.class).asEagerSingleton();
        }
        addRestResource(InvestigationConfigResource.class);
        addRestResource(StatusResource.class);
        addRestResource(PriorityResource.class);

        // Bind assisted injection factory class
        install(new FactoryModuleBuilder().build(InvestigationsEmailSenderTask.Factory.class));

        // Adds InvestigationNotificationService to the service set as one shared instance.
        serviceBinder().addBinding().to(InvestigationNotificationService.class).in(Scopes.SINGLETON);

        // On an OptionalBinder, setBinding takes precedence over any setDefault from another
        // module, so PermittedStreams resolves to InvestigationPermittedStreams.
        OptionalBinder.newOptionalBinder(binder(), PermittedStreams.class)
                .setBinding()
                .to(InvestigationPermittedStreams.class);

        // The adapter is built by InvestigationsAdapterProvider each time Guice asks for it,
        // rather than by a direct class binding.
        OptionalBinder.newOptionalBinder(binder(), InvestigationsAdapter.class)
                .setBinding()
                .toProvider(InvestigationsAdapterProvider.class);

        // Registers the investigation migrations for statuses, priorities, index sets and streams,
        // note consolidation and the messages index mapping.
        addMigration(V20230119151200_CreateInvestigationStatuses.class);
        addMigration(V20230124151200_CreateInvestigationPriorities.class);
        addMigration(V20230131153000_AddInvestigationsIndexSetsAndStreams.class);
        addMigration(V20230605205600_ConsolidateInvestigationNotes.class);
        addMigration(V20240617213300_ApplyInvestigationMessagesIndexMapping.class);

        // Add Index Template for investigation messages
        final MapBinder<String, IndexTemplateProvider> indexTemplateProviders = MapBinder.newMapBinder(
                binder(), String.class, IndexTemplateProvider.class);
        // The key investigation_messages names this template in the shared MapBinder. A second
        // binding under the same key fails injector creation unless duplicates are permitted.
        indexTemplateProviders.addBinding("investigation_messages").to(InvestigationMessageIndexTemplateProvider.class);

        // Registers the create-investigation notification type with its config class,
        // implementation, factory and entity class; the same type string is passed in both name
        // positions.
        addNotificationType(
                "create-investigation-notification-v1",
                CreateInvestigationNotificationConfig.class,
                CreateInvestigationNotification.class,
                CreateInvestigationNotification.Factory.class,
                "create-investigation-notification-v1",
                CreateInvestigationNotificationConfigEntity.class
        );

        // Registering these subtypes lets Jackson serialize and deserialize these polymorphic
        // search-type and widget-config values by their type names.
        registerJacksonSubtype(InvestigationsList.class);
        registerJacksonSubtype(InvestigationsListEntity.class);
        registerJacksonSubtype(InvestigationsWidgetConfigDTO.class);

        // Adds the permissions validator to the checks that run on searches containing the
        // investigations list search type.
        registerSearchValidator(InvestigationsListPermissionsValidator.class);

    }
}
