/*
 * Builds a validator for a backend's settings and hands it the cluster event bus and node service
 * that this factory receives by injection.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import jakarta.inject.Inject;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendSettingsDTO;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;

/**
 * Creates the access validator for a backend's settings.
 */
public class BackendAccessValidatorFactory {
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;

    @Inject
    public BackendAccessValidatorFactory(ClusterEventBus clusterEventBus, NodeService<ServerNodeDto> nodeService) {
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
    }

    public BackendAccessValidator create(DataWarehouseBackendSettingsDTO settings) {
        // Only the output path is passed on and the type field is not consulted, so every settings
        // value yields a file-system validator.
        return new FileSystemAccessValidator(settings.outputPath(), clusterEventBus, nodeService);
    }
}
