package org.zennoren.plugins.archive.job;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.scheduler.DBCustomJobDefinitionService;

/**
 * Stores the built-in archive restore job definition at start, so that restore triggers have the
 * one definition they are bound to.
 */
@Singleton
public class ArchiveRestoreDefinitionInitializer {
    @Inject
    public ArchiveRestoreDefinitionInitializer(DBCustomJobDefinitionService customJobDefinitionService) {
        customJobDefinitionService.findOrCreate(ArchiveExecutionJob.RESTORE_DEFINITION_INSTANCE);
    }
}
