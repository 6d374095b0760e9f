package org.zennoren.plugins.illuminate.installation.status;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs submitted install tasks one at a time, in the order they were submitted, off the caller's
 * thread, and reports the installation status they record.
 */
@Singleton
public class IlluminateInstallerService {
    private final DBIlluminateInstallationStatusService dbStatusService;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("illuminate-installer-%d").setDaemon(true).build());

    @Inject
    public IlluminateInstallerService(DBIlluminateInstallationStatusService dbStatusService) {
        this.dbStatusService = dbStatusService;
    }

    public Future<?> submitInstallTask(InstallTask task) {
        return executor.submit(task);
    }

    /**
     * The stored status, or an idle one when no installation has run yet.
     */
    public IlluminateInstallationStatus getStatus() {
        return dbStatusService.getStatus().orElseGet(() -> IlluminateInstallationStatus.builder().build());
    }
}
