// Stand-in for the host's base of plug-in Guice modules: its helpers collect what a module registers in multibinders that the host start reads.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;

import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.contentpacks.facades.EntityFacade;
import org.graylog2.contentpacks.model.ModelType;
import org.graylog2.database.entities.EntityScope;
import org.graylog2.migrations.Migration;
import org.graylog2.outputs.FilteredMessageOutput;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.ui.PluginUISettingsProvider;
import org.graylog2.streams.StreamDeletionGuard;
import org.graylog2.plugin.security.PluginPermissions;
import org.zennoren.scheduler.Job;
import org.zennoren.scheduler.JobDefinitionConfig;
import org.zennoren.scheduler.JobTriggerData;
import org.zennoren.scheduler.rest.JobResourceHandler;
import org.zennoren.events.contentpack.entities.EventNotificationConfigEntity;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationConfig;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;

public abstract class PluginModule extends AbstractModule {
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Set.of();
    }

    public static Multibinder<Class<? extends PluginRestResource>> restResourceBinder(com.google.inject.Binder binder) {
        return Multibinder.newSetBinder(binder, new TypeLiteral<Class<? extends PluginRestResource>>() {});
    }

    @SuppressWarnings("rawtypes")
    public static Multibinder<Class<? extends ExceptionMapper>> exceptionMapperBinder(com.google.inject.Binder binder) {
        return Multibinder.newSetBinder(binder, new TypeLiteral<Class<? extends ExceptionMapper>>() {});
    }

    public static Multibinder<NamedType> jacksonSubTypesBinder(com.google.inject.Binder binder) {
        return Multibinder.newSetBinder(binder, NamedType.class);
    }

    public static Multibinder<PreflightCheck> preflightCheckBinder(com.google.inject.Binder binder) {
        return Multibinder.newSetBinder(binder, PreflightCheck.class);
    }

    protected void addPreflightCheck(Class<? extends PreflightCheck> preflightCheckClass) {
        preflightCheckBinder(binder()).addBinding().to(preflightCheckClass);
    }

    @SuppressWarnings("rawtypes")
    public static MapBinder<String, Job.Factory> jobFactoryBinder(com.google.inject.Binder binder) {
        return MapBinder.newMapBinder(binder, String.class, Job.Factory.class);
    }

    /** A scheduler job: its assisted factory, keyed by the job type, and its config and data subtypes. */
    protected void addSchedulerJob(String type,
                                   Class<? extends Job> jobClass,
                                   Class<? extends Job.Factory<? extends Job>> jobFactoryClass,
                                   Class<? extends JobDefinitionConfig> configClass,
                                   Class<? extends JobTriggerData> dataClass) {
        // The job class is ignored in this stub. The host tells the assisted factory to build that
        // class for Job, but the factory here builds whatever type its create method declares.
        install(new FactoryModuleBuilder().build(jobFactoryClass));
        jobFactoryBinder(binder()).addBinding(type).to(jobFactoryClass);
        registerJacksonSubtype(configClass, type);
        registerJacksonSubtype(dataClass, type);
    }

    public static Multibinder<JobResourceHandler> jobResourceHandlerBinder(com.google.inject.Binder binder) {
        return Multibinder.newSetBinder(binder, JobResourceHandler.class);
    }

    /** A handler of the module's own triggers on the scheduler's job endpoints. */
    protected void addJobResourceHandler(Class<? extends JobResourceHandler> handlerClass) {
        jobResourceHandlerBinder(binder()).addBinding().to(handlerClass);
    }

    public static MapBinder<ModelType, EntityFacade<?>> entityFacadeBinder(com.google.inject.Binder binder) {
        return MapBinder.newMapBinder(binder, new TypeLiteral<ModelType>() {}, new TypeLiteral<EntityFacade<?>>() {});
    }

    protected void addEntityFacade(ModelType modelType, Class<? extends EntityFacade<?>> entityFacadeClass) {
        entityFacadeBinder(binder()).addBinding(modelType).to(entityFacadeClass);
    }

    public static MapBinder<String, FilteredMessageOutput> filteredOutputBinder(com.google.inject.Binder binder) {
        return MapBinder.newMapBinder(binder, String.class, FilteredMessageOutput.class);
    }

    /** An output for the routed messages of one destination. */
    protected void addFilteredMessageOutput(String destination, Class<? extends FilteredMessageOutput> outputClass) {
        filteredOutputBinder(binder()).addBinding(destination).to(outputClass);
    }

    protected void addPluginUISettingsProvider(String key, Class<? extends PluginUISettingsProvider> providerClass) {
        MapBinder.newMapBinder(binder(), String.class, PluginUISettingsProvider.class).addBinding(key).to(providerClass);
    }

    protected void addStreamDeletionGuard(Class<? extends StreamDeletionGuard> guardClass) {
        Multibinder.newSetBinder(binder(), StreamDeletionGuard.class).addBinding().to(guardClass);
    }

    protected void addRestResource(Class<? extends PluginRestResource> restResourceClass) {
        restResourceBinder(binder()).addBinding().toInstance(restResourceClass);
    }

    @SuppressWarnings("rawtypes")
    protected void addJerseyExceptionMapper(Class<? extends ExceptionMapper> exceptionMapperClass) {
        exceptionMapperBinder(binder()).addBinding().toInstance(exceptionMapperClass);
    }

    protected Multibinder<Service> serviceBinder() {
        return Multibinder.newSetBinder(binder(), Service.class);
    }

    protected void registerJacksonSubtype(Class<?> klass) {
        jacksonSubTypesBinder(binder()).addBinding().toInstance(new NamedType(klass));
    }

    protected void registerJacksonSubtype(Class<?> klass, String name) {
        jacksonSubTypesBinder(binder()).addBinding().toInstance(new NamedType(klass, name));
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void addMigration(Class<? extends Migration> migrationClass) {
        Multibinder.newSetBinder(binder(), Migration.class).addBinding().to(migrationClass);
    }

    /** Makes the notification's settings and their content-pack form readable as JSON under their type names. */
    @SuppressWarnings("rawtypes")
    protected void addNotificationType(String name,
                                       Class<? extends EventNotificationConfig> notificationClass,
                                       Class<? extends EventNotification> handlerClass,
                                       Class<? extends EventNotification.Factory> factoryClass,
                                       String contentPackEntityName,
                                       Class<? extends EventNotificationConfigEntity> contentPackEntityClass) {
        // The handler and factory classes are ignored in this stub. The host also installs the
        // handler's assisted factory and binds it under the type name, so no notification handler
        // can be reached here.
        registerJacksonSubtype(notificationClass, name);
        registerJacksonSubtype(contentPackEntityClass, contentPackEntityName);
    }

    protected void addEntityScope(Class<? extends EntityScope> entityScopeClass) {
        Multibinder.newSetBinder(binder(), EntityScope.class).addBinding().to(entityScopeClass);
    }

    protected void addEventModifier(Class<? extends EventModifier> eventModifierClass) {
        Multibinder.newSetBinder(binder(), EventModifier.class).addBinding().to(eventModifierClass);
    }

    protected void addEventQuerySearchTypeSupplier(Class<? extends EventQuerySearchTypeSupplier> supplierClass) {
        Multibinder.newSetBinder(binder(), EventQuerySearchTypeSupplier.class).addBinding().to(supplierClass);
    }
}
