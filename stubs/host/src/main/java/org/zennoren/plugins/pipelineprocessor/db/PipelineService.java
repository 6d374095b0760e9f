// Stand-in for the host's storage of processing pipelines.
package org.zennoren.plugins.pipelineprocessor.db;

import java.util.Collection;

import org.graylog2.database.NotFoundException;

public interface PipelineService {
    PipelineDao save(PipelineDao pipeline);

    PipelineDao load(String id) throws NotFoundException;

    PipelineDao loadByName(String name) throws NotFoundException;

    Collection<PipelineDao> loadAll();

    void delete(String id);
}
