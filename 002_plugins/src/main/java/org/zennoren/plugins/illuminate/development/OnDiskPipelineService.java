/*
 * Serves pipelines from a development config directory, through the PipelineService interface.
 * Lookups by id or title load the whole collection and scan it, throwing NotFoundException when
 * nothing matches. Saves, deletes and listing pass straight through to the directory manager.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;

import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.PipelineService;
import org.graylog2.database.NotFoundException;

public class OnDiskPipelineService implements PipelineService {

    private final DevelopmentConfigDirectoryManager devConfigManager;

    @Inject
    public OnDiskPipelineService(DevelopmentConfigDirectoryManager devConfigManager) {
        this.devConfigManager = devConfigManager;
    }

    public PipelineDao save(PipelineDao pipeline) {
        return this.devConfigManager.savePipeline(pipeline);
    }

    public PipelineDao load(String id) throws NotFoundException {
        // Returns the first pipeline whose id equals the argument.
        return loadAll().stream()
                .filter(p -> Objects.equals(p.id(), id))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Pipeline with ID <" + id + "> does not exist."));
    }

    public PipelineDao loadByName(String name) throws NotFoundException {
        // Matches against the pipeline's title with exact, case-sensitive equality.
        return loadAll().stream()
                .filter(p -> Objects.equals(p.title(), name))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Pipeline with Name <" + name + "> does not exist."));
    }

    @Override
    public Collection<PipelineDao> loadAll() {
        return this.devConfigManager.getPipelines();
    }

    public void delete(String id) {
        this.devConfigManager.deletePipeline(id);
    }
}
