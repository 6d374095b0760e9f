// Stand-in for the host's store of built-in job definitions that carry a fixed id.
package org.zennoren.scheduler;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public class DBCustomJobDefinitionService {
    private final DBJobDefinitionService jobDefinitionService;

    @Inject
    public DBCustomJobDefinitionService(DBJobDefinitionService jobDefinitionService) {
        this.jobDefinitionService = jobDefinitionService;
    }

    /** The stored definition with the given one's id, saving the given one first when there is none. */
    public synchronized JobDefinitionDto findOrCreate(JobDefinitionDto definition) {
        return jobDefinitionService.get(definition.id()).orElseGet(() -> jobDefinitionService.save(definition));
    }
}
