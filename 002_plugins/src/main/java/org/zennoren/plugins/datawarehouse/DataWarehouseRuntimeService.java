/*
 * Runs this node's Data Warehouse runtime on a Guava execution thread. Each loop pass reads the
 * backend configuration and builds an Iceberg catalog. It starts a journal reader that writes
 * through an IcebergWriter, plus a catalog refresh service, then blocks until interrupted and
 * tears everything down. handleBackendChange, delivered by the EventBus after startUp registers
 * this service, and triggerShutdown both interrupt the wait. Only shutdown ends the loop. The
 * AtomicReferences hold what the current pass started, so teardown stops only what exists and
 * activeCatalog can expose the live catalog.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.google.common.util.concurrent.Service;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.iceberg.exceptions.NotFoundException;
import org.zennoren.plugins.datawarehouse.archive.DataWarehouseReader;
import org.zennoren.plugins.datawarehouse.iceberg.DataWarehouseIcebergSettingsProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalog;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergCatalogFactory;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergTableProvider;
import org.zennoren.plugins.datawarehouse.iceberg.IcebergWriter;
import org.zennoren.plugins.datawarehouse.output.DataWarehouseJournalReader;
import org.graylog2.cluster.leader.LeaderElectionService;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DataWarehouseRuntimeService extends AbstractExecutionThreadService {

    private static final Logger LOG = LoggerFactory.getLogger(DataWarehouseRuntimeService.class);

    private final DataWarehouseBackendService backendService;
    private final DataWarehouseService dataWarehouseService;
    private final DataWarehouseJournalReader.Factory journalReaderFactory;
    private final DataWarehouseIcebergSettingsProvider icebergSettingsProvider;
    private final DataWarehouseNotificationService notificationService;
    private final IcebergCatalogFactory icebergCatalogFactory;
    private final IcebergTableProvider icebergTableProvider;
    private final EventBus eventBus;
    private final LeaderElectionService leaderElectionService;
    private final DataWarehouseCatalogRefreshService.Factory refreshServiceFactory;
    private final DataWarehouseReader.Factory dataWarehouseReaderFactory;
    private final Duration shutdownTimeout;
    private final ScheduledExecutorService executorService;

    /**
     * Null while no catalog is active, including after teardown and when startup failed.
     */
    private final AtomicReference<IcebergCatalog> icebergCatalogRef = new AtomicReference<>();
    private final AtomicReference<DataWarehouseJournalReader> journalReaderRef = new AtomicReference<>();
    private final AtomicReference<DataWarehouseCatalogRefreshService> refreshServiceRef = new AtomicReference<>();

    /**
     * Set in startUp to the thread that executes run. triggerShutdown and handleBackendChange
     * interrupt it to wake the wait in run.
     */
    private Thread executionThread;

    @Inject
    public DataWarehouseRuntimeService(DataWarehouseBackendService backendService,
                                       DataWarehouseService dataWarehouseService,
                                       DataWarehouseJournalReader.Factory journalReaderFactory,
                                       DataWarehouseIcebergSettingsProvider icebergSettingsProvider,
                                       DataWarehouseNotificationService notificationService,
                                       IcebergCatalogFactory icebergCatalogFactory,
                                       IcebergTableProvider icebergTableProvider,
                                       EventBus eventBus,
                                       LeaderElectionService leaderElectionService,
                                       DataWarehouseCatalogRefreshService.Factory refreshServiceFactory,
                                       DataWarehouseReader.Factory dataWarehouseReaderFactory,
                                       @Named("shutdown_timeout") int shutdownTimeout,
                                       @Named("daemonScheduler") ScheduledExecutorService executorService) {
        this.backendService = backendService;
        this.dataWarehouseService = dataWarehouseService;
        this.journalReaderFactory = journalReaderFactory;
        this.icebergSettingsProvider = icebergSettingsProvider;
        this.notificationService = notificationService;
        this.icebergCatalogFactory = icebergCatalogFactory;
        this.icebergTableProvider = icebergTableProvider;
        this.eventBus = eventBus;
        this.leaderElectionService = leaderElectionService;
        this.refreshServiceFactory = refreshServiceFactory;
        this.dataWarehouseReaderFactory = dataWarehouseReaderFactory;
        // The named setting is read as milliseconds. It bounds how long stopService waits for each
        // service to terminate.
        this.shutdownTimeout = Duration.ofMillis(shutdownTimeout);
        this.executorService = executorService;

        // Logs this service's own lifecycle transitions, with callbacks run on the daemon
        // scheduler.
        addListener(new ServiceLoggingListener(this), executorService);
    }

    @Override
    protected void startUp() throws Exception {
        LOG.info("Starting runtime service");

        // Guava runs startUp, run and shutDown on the same thread, so this captures the thread
        // that will block in run.
        executionThread = Thread.currentThread();

        // Registration happens only after executionThread is set, so handleBackendChange never
        // sees it null.
        eventBus.register(this);
    }

    @Override
    protected void triggerShutdown() {
        LOG.info("Trigger shutdown for runtime service");

        // Wakes run from its wait. The service is then stopping, so isRunning is false and the
        // loop exits after finishing its teardown.
        executionThread.interrupt();
    }

    /**
     * Empty while no catalog is active, for example between passes or after a failed startup.
     */
    public Optional<IcebergCatalog> activeCatalog() {
        return Optional.ofNullable(icebergCatalogRef.get());
    }

    @Override
    protected void run() throws Exception {
        // Each pass sets up from the current configuration and tears down before isRunning is
        // checked again.
        while (isRunning()) {
            final var dataWarehouseConfig = backendService.getConfig();

            // Only the leader schedules automatic optimization. It does so on every pass, whether
            // or not the backend is enabled.
            if (leaderElectionService.isLeader()) {
                dataWarehouseService.scheduleAutomaticOptimize(dataWarehouseConfig);
            }

            if (backendService.isEnabled(dataWarehouseConfig)) {
                try {
                    LOG.info("Starting Iceberg catalog");
                    final var icebergCatalog = icebergCatalogFactory.create(icebergSettingsProvider.get());

                    // Loading every table up front makes an inaccessible table fail startup here,
                    // before any service is started.
                    LOG.debug("Loading all existing table to check access");
                    icebergCatalog.listTables()
                            .forEach(tableIdentifier -> {
                                LOG.debug("Loading table: {}", tableIdentifier);
                                icebergCatalog.loadTable(tableIdentifier);
                            });

                    LOG.info("Starting journal reader");
                    final var journalReader = journalReaderFactory.create(
                            new IcebergWriter(
                                    icebergCatalog,
                                    icebergTableProvider,
                                    dataWarehouseConfig.icebergTargetFileSize()),
                            dataWarehouseConfig);
                    // startService waits up to 5 seconds. A timeout or failed start throws into
                    // the generic catch below.
                    startService(journalReader);
                    journalReaderRef.set(journalReader);

                    LOG.info("Starting Iceberg catalog refresh service");
                    final var refreshService = refreshServiceFactory.create(icebergCatalog,
                            dataWarehouseReaderFactory.create(icebergCatalog));
                    startService(refreshService);

                    // The journal reader's ref is set once it runs, so the teardown below stops it
                    // even when a later step fails. The other refs are set only after both services
                    // are running. If startup fails they stay null, and the teardown skips them.
                    icebergCatalogRef.set(icebergCatalog);
                    refreshServiceRef.set(refreshService);

                    // Clears a startup error left by an earlier failed pass on this node.
                    notificationService.resolveRuntimeStartupError();
                } catch (NotFoundException e) {
                    LOG.error("Couldn't load Iceberg table from storage", e);

                    notificationService.runtimeStartupError(StringUtils.f("Couldn't load Iceberg table from storage: %s", e.getMessage()));
                } catch (Exception e) {
                    LOG.error("Couldn't start Data Warehouse services", e);

                    notificationService.runtimeStartupError(StringUtils.f("An error occurred during startup: %s", e.getMessage()));
                }
            } else {
                LOG.info("No active Data Warehouse backend found");
            }

            try {
                LOG.info("Waiting for configuration event");
                // A fresh latch of count 1 is never counted down, so this blocks until the thread
                // is interrupted by a backend change or by shutdown.
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // Interrupted - proceed with the next Iceberg catalog initialization
            }

            // Only a reader that is still running gets stopped here. stopService also tolerates
            // one that terminates in the meantime.
            if (journalReaderRef.get() != null && journalReaderRef.get().isRunning()) {
                LOG.info("Stopping journal reader");
                stopService(journalReaderRef.get());
                journalReaderRef.set(null);
            } else {
                LOG.info("Journal reader not running");
            }

            // This ref is non-null only after a fully successful startup, so being set is enough
            // to decide whether to stop it.
            if (refreshServiceRef.get() != null) {
                LOG.info("Stopping refresh service");
                stopService(refreshServiceRef.get());
                refreshServiceRef.set(null);
            } else {
                LOG.info("Refresh service not running");
            }

            // The catalog is closed only after both services that use it have been stopped. A
            // close failure is only logged, and the ref is cleared either way.
            if (icebergCatalogRef.get() != null) {
                try {
                    LOG.info("Closing Iceberg catalog");
                    icebergCatalogRef.get().close();
                } catch (Exception e) {
                    LOG.warn("Couldn't close Iceberg catalog", e);
                } finally {
                    icebergCatalogRef.set(null);
                }
            }
        }
    }

    /**
     * Any backend update, whatever its content, interrupts the wait in run so the runtime is
     * rebuilt from the latest configuration.
     */
    @Subscribe
    public void handleBackendChange(final DataWarehouseBackendUpdateEvent event) {
        LOG.info("Handling backend change: {}", event);

        executionThread.interrupt();
    }

    @Override
    protected void shutDown() throws Exception {
        LOG.info("Shutdown runtime service");

        // Runs after run has returned, so no further backend events reach the stopped service.
        eventBus.unregister(this);
    }

    /**
     * The logging listener is attached before starting so that the starting transition is logged
     * too. awaitRunning throws TimeoutException after 5 seconds, or IllegalStateException if the
     * service fails, and both propagate to the catch blocks in run.
     */
    private void startService(Service service) throws TimeoutException {
        service.addListener(new ServiceLoggingListener(service), executorService);
        service.startAsync().awaitRunning(Duration.ofSeconds(5));
    }

    private void stopService(Service service) {
        try {
            // An IllegalStateException means the service had already terminated, so it is ignored.
            // A TimeoutException is logged, so run goes on with the rest of the teardown.
            service.stopAsync().awaitTerminated(shutdownTimeout);
        } catch (IllegalStateException ignored) {
            // Thrown when the service has already terminated, so there is nothing left to do.
        } catch (TimeoutException e) {
            LOG.warn("Service <{}> didn't stop within {}", service.getClass().getSimpleName(), shutdownTimeout);
        }
    }

    /**
     * Logs each lifecycle transition under the service's simple class name. Transitions log at
     * debug level, except failures, which log at error level with the cause.
     */
    private static class ServiceLoggingListener extends Service.Listener {
        private final String serviceName;

        public ServiceLoggingListener(final Service service) {
            // A null service fails here at construction rather than on a later callback.
            this.serviceName = Objects.requireNonNull(service).getClass().getSimpleName();
        }

        @Override
        public void starting() {
            LOG.debug("Service <{}> is starting", serviceName);
        }

        @Override
        public void running() {
            LOG.debug("Service <{}> is running", serviceName);
        }

        @Override
        public void stopping(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is stopping from state <{}>", serviceName, from);
        }

        @Override
        public void terminated(@Nonnull Service.State from) {
            LOG.debug("Service <{}> is terminated from state <{}>", serviceName, from);
        }

        @Override
        public void failed(@Nonnull Service.State from, @Nonnull Throwable failure) {
            LOG.error("Service <{}> has failed from state <{}>", serviceName, from, failure);
        }
    }
}
