// Stand-in for the log-management server's start: loads the plug-in, wires it with Guice, runs its migrations, serves its REST resources and the job endpoints, starts its services.
package org.zennoren.stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ServiceManager;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import jakarta.inject.Singleton;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ContextResolver;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.OkHttpClient;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.graylog2.Configuration;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.bootstrap.preflight.PreflightCheck;
import org.graylog2.bootstrap.preflight.PreflightCheckException;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.entities.EntityScope;
import org.graylog2.featureflag.FeatureFlags;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.users.UserService;
import org.graylog2.system.jobs.SystemJobManager;
import org.mongojack.ObjectMapperConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.events.processor.EventProcessorExecutionJob;
import org.zennoren.plugins.license.api.LicenseManager;
import org.zennoren.plugins.license.api.annotation.RequiresLicenseFilter;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.scheduler.JobSchedulerService;
import org.zennoren.scheduler.rest.JobResourceHandler;
import org.zennoren.security.UserContext;

/**
 * Start with {@code java ... org.zennoren.stubs.host.HostStart host.properties}, or from code with
 * {@link #start(Properties)}. Settings: {@code http_port} (0 for a free port), {@code feature_flag.<name>=on},
 * and every {@code @Parameter} of the server's and the plug-in modules' configuration beans.
 */
public final class HostStart implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(HostStart.class);
    public static final String API_PREFIX = "/api";

    private final MongoServer mongoServer;
    private final MongoConnection mongoConnection;
    private final Injector injector;
    private final ServiceManager serviceManager;
    private final HttpServer httpServer;
    private final URI apiUri;

    private HostStart(Properties settings, Module... overrides) throws Exception {
        mongoServer = new MongoServer(new MemoryBackend());
        mongoServer.bind("127.0.0.1", 0);
        final InetSocketAddress mongoAddress = mongoServer.getLocalAddress();
        mongoConnection = new MongoConnection("mongodb://127.0.0.1:" + mongoAddress.getPort() + "/host");

        final Map<String, String> values = new HashMap<>();
        settings.stringPropertyNames().forEach(name -> values.put(name, settings.getProperty(name).trim()));
        final Configuration configuration = new Configuration();
        final FeatureFlags featureFlags = FeatureFlags.fromProperties(settings);

        final Injector bootstrap = Guice.createInjector(binder -> {
            binder.bind(Configuration.class).toInstance(configuration);
            binder.bind(FeatureFlags.class).toInstance(featureFlags);
        });
        final List<PluginModule> pluginModules = new ArrayList<>();
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            bootstrap.injectMembers(plugin);
            LOG.info("Loaded plug-in <{}> ({})", plugin.metadata().getName(), plugin.metadata().getUniqueId());
            pluginModules.addAll(plugin.modules());
        }

        final List<Object> configBeans = new ArrayList<>();
        configBeans.add(configuration);
        pluginModules.forEach(module -> configBeans.addAll(module.getConfigBeans()));
        new JadConfig(new InMemoryRepository(values), configBeans.toArray()).process();

        final List<Module> modules = new ArrayList<>(pluginModules);
        modules.add(new HostModule(configuration, featureFlags, mongoConnection, configBeans, values));
        ServiceLoader.load(HostAdapterModule.class).forEach(modules::add);
        injector = Guice.createInjector(overrides.length == 0 ? modules : List.of(Modules.override(modules).with(overrides)));
        try {
            injector.getInstance(Key.get(new TypeLiteral<Set<PreflightCheck>>() {})).forEach(PreflightCheck::runCheck);
        } catch (PreflightCheckException e) {
            mongoConnection.close();
            mongoServer.shutdownNow();
            throw e;
        }
        // The registered migrations run once, in the order of their creation that their class names' timestamps give.
        injector.getInstance(Key.get(new TypeLiteral<Set<Migration>>() {})).stream()
                .sorted(Comparator.comparing(migration -> migration.getClass().getSimpleName()))
                .forEach(Migration::upgrade);

        final ResourceConfig resourceConfig = new ResourceConfig()
                .register(JacksonFeature.withoutExceptionMappers())
                .register(MultiPartFeature.class)
                .register(new RequiresLicenseFilter.Feature(injector.getInstance(LicenseManager.class)))
                .register(new ObjectMapperResolver(injector.getInstance(ObjectMapper.class)))
                .register(new LocalAdminBinder(injector.getInstance(UserService.class)))
                .register(new SchedulerJobsResource(injector.getInstance(Key.get(new TypeLiteral<Set<JobResourceHandler>>() {}))))
                .register(new WebApplicationExceptionMapper());
        final Set<Class<? extends PluginRestResource>> resources =
                injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends PluginRestResource>>>() {}));
        resources.forEach(resourceConfig::register);
        resourceConfig.register(new ResourceBinder(injector, resources));
        injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends ExceptionMapper>>>() {}))
                .forEach(mapper -> resourceConfig.register(injector.getInstance(mapper)));
        final int port = Integer.parseInt(values.getOrDefault("http_port", "0"));
        httpServer = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:" + port + API_PREFIX + "/"), resourceConfig);
        apiUri = URI.create("http://127.0.0.1:" + httpServer.getListeners().iterator().next().getPort() + API_PREFIX);

        final Set<Service> services = injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {}));
        serviceManager = new ServiceManager(services);
        serviceManager.startAsync().awaitHealthy();
        LOG.info("Host started, REST resources under {}", apiUri);
    }

    /**
     * Starts the host with these settings; the caller closes it. Tests may hand in modules whose bindings
     * replace the host's (e.g. a search cluster whose snapshots fail).
     */
    public static HostStart start(Properties settings, Module... overrides) throws Exception {
        return new HostStart(settings, overrides);
    }

    public static HostStart start(Path settingsFile) throws Exception {
        return start(load(settingsFile));
    }

    public Injector injector() {
        return injector;
    }

    /** The URI under which the registered REST resources are served, e.g. {@code http://127.0.0.1:9000/api}. */
    public URI apiUri() {
        return apiUri;
    }

    @Override
    public void close() {
        try {
            serviceManager.stopAsync().awaitStopped(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.warn("Services did not stop in time", e);
        }
        httpServer.shutdownNow();
        injector.getInstance(SystemJobManager.class).close();
        mongoConnection.close();
        mongoServer.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: HostStart <settings.properties>");
            System.exit(2);
        }
        final HostStart host = start(Path.of(args[0]));
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.close();
            stopped.countDown();
        }));
        System.out.println("Host running, REST resources under " + host.apiUri());
        stopped.await();
    }

    private static Properties load(Path settingsFile) {
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(settingsFile)) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    private static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
        private final ObjectMapper objectMapper;

        ObjectMapperResolver(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        @Override
        public ObjectMapper getContext(Class<?> type) {
            return objectMapper;
        }
    }

    /** Like the host, an error that a resource throws answers with its status and its message. */
    private static class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {
        @Override
        public Response toResponse(WebApplicationException exception) {
            return Response.status(exception.getResponse().getStatus()).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(Map.of("type", "ApiError", "message", exception.getMessage())).build();
        }
    }

    /** Like the host, a new resource per request, built by the injector. */
    private static class ResourceBinder extends AbstractBinder {
        private final Injector injector;
        private final Set<Class<? extends PluginRestResource>> resources;

        ResourceBinder(Injector injector, Set<Class<? extends PluginRestResource>> resources) {
            this.injector = injector;
            this.resources = resources;
        }

        @Override
        protected void configure() {
            resources.forEach(this::bindResource);
        }

        private <T> void bindResource(Class<T> resource) {
            bindFactory((Supplier<T>) () -> injector.getInstance(resource)).to(resource);
        }
    }

    /** Every request's user (for {@code @Context UserContext} and {@code @Context SearchUser}) is the local admin. */
    private static class LocalAdminBinder extends AbstractBinder {
        private final UserService userService;

        LocalAdminBinder(UserService userService) {
            this.userService = userService;
        }

        @Override
        protected void configure() {
            bind(new UserContext(userService.getLocalAdmin())).to(UserContext.class);
            bind(new SearchUser(LocalAdmin.NAME, true)).to(SearchUser.class);
        }
    }

    /**
     * The host's own bindings: stand-in services, each configuration bean's settings as {@code @Named} values of
     * their types, and every other setting as a {@code @Named} string.
     */
    private static class HostModule extends AbstractModule {
        private final Configuration configuration;
        private final FeatureFlags featureFlags;
        private final MongoConnection mongoConnection;
        private final List<Object> configBeans;
        private final Map<String, String> settings;
        private final Set<String> boundSettings = new java.util.HashSet<>();

        HostModule(Configuration configuration, FeatureFlags featureFlags, MongoConnection mongoConnection,
                   List<Object> configBeans, Map<String, String> settings) {
            this.settings = settings;
            this.configuration = configuration;
            this.featureFlags = featureFlags;
            this.mongoConnection = mongoConnection;
            this.configBeans = configBeans;
        }

        @Override
        protected void configure() {
            bind(Configuration.class).toInstance(configuration);
            bind(FeatureFlags.class).toInstance(featureFlags);
            bind(MongoConnection.class).toInstance(mongoConnection);
            bind(NodeId.class).toInstance(new NodeId(UUID.randomUUID().toString()));
            bind(EventBus.class).toInstance(new EventBus("host"));
            Multibinder.newSetBinder(binder(), EntityScope.class);
            PluginModule.restResourceBinder(binder());
            PluginModule.exceptionMapperBinder(binder());
            PluginModule.jacksonSubTypesBinder(binder()).addBinding()
                    .toInstance(new NamedType(EventProcessorExecutionJob.Config.class, EventProcessorExecutionJob.TYPE_NAME));
            PluginModule.preflightCheckBinder(binder());
            Multibinder.newSetBinder(binder(), Migration.class);
            PluginModule.jobFactoryBinder(binder());
            PluginModule.jobResourceHandlerBinder(binder());
            Multibinder.newSetBinder(binder(), Service.class).addBinding().to(JobSchedulerService.class);
            bind(java.util.concurrent.ScheduledExecutorService.class).annotatedWith(Names.named("daemonScheduler"))
                    .toInstance(java.util.concurrent.Executors.newScheduledThreadPool(1, runnable -> {
                        final Thread thread = new Thread(runnable, "daemon-scheduler");
                        thread.setDaemon(true);
                        return thread;
                    }));
            if (!settings.containsKey("shutdown_timeout")) {
                bindConstant().annotatedWith(Names.named("shutdown_timeout")).to(30000);
            }
            // No setting makes the host a cloud host.
            bindConstant().annotatedWith(Names.named("is_cloud")).to(configuration.isCloud());
            boundSettings.add("is_cloud");
            for (Object bean : configBeans) {
                if (bean instanceof PluginConfigBean) {
                    bindBean(bean);
                }
                bindSettings(bean);
            }
            settings.forEach((name, value) -> {
                if (!boundSettings.contains(name)) {
                    bindConstant().annotatedWith(Names.named(name)).to(value);
                }
            });
        }

        @SuppressWarnings("unchecked")
        private <T> void bindBean(T bean) {
            bind((Class<T>) bean.getClass()).toInstance(bean);
        }

        @SuppressWarnings("unchecked")
        private void bindSettings(Object bean) {
            for (Class<?> type = bean.getClass(); type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    final Parameter parameter = field.getAnnotation(Parameter.class);
                    if (parameter == null) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        final Object value = field.get(bean);
                        boundSettings.add(parameter.value());
                        if (value != null) {
                            bind((Key<Object>) Key.get(field.getGenericType(), Names.named(parameter.value()))).toInstance(value);
                        }
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Provides
        @Singleton
        ObjectMapper objectMapper(Set<NamedType> subtypes) {
            final ObjectMapper objectMapper = new MongoJackObjectMapperProvider().get();
            objectMapper.registerSubtypes(subtypes.toArray(new NamedType[0]));
            return objectMapper;
        }

        @Provides
        @Singleton
        OkHttpClient okHttpClient() {
            return new OkHttpClient();
        }

        @Provides
        @Singleton
        MongoJackObjectMapperProvider mongoJackObjectMapperProvider(ObjectMapper objectMapper) {
            return new MongoJackObjectMapperProvider(ObjectMapperConfigurer.configureObjectMapper(objectMapper.copy()));
        }
    }
}
