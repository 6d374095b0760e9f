package org.zennoren.plugins.archive;

import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.zennoren.plugins.archive.backends.ArchiveBackendFactory;
import org.zennoren.plugins.archive.job.ArchiveExecutionJob;
import org.zennoren.plugins.archive.job.ArchiveRestoreDefinitionInitializer;
import org.zennoren.plugins.archive.job.ArchiveRestoreJob;
import org.zennoren.plugins.archive.job.ArchivingJobResourceHandler;
import org.graylog2.plugin.PluginModule;

/**
 * Binds the archive parts: the archive scheduler job, the restore job's factory, the backend
 * factory, the built-in restore job definition and the handler of the archive triggers on the job endpoints.
 */
public class ArchiveModule extends PluginModule {
    @Override
    protected void configure() {
        addSchedulerJob(ArchiveExecutionJob.TYPE_NAME,
                ArchiveExecutionJob.class,
                ArchiveExecutionJob.Factory.class,
                ArchiveExecutionJob.Config.class,
                ArchiveExecutionJob.Data.class);
        install(new FactoryModuleBuilder().build(ArchiveRestoreJob.Factory.class));
        bind(ArchiveBackendFactory.class);
        bind(ArchiveRestoreDefinitionInitializer.class).asEagerSingleton();
        addJobResourceHandler(ArchivingJobResourceHandler.class);
    }
}
