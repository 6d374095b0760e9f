/*
 * Answers, per stream, whether its messages go to the data warehouse: the backend service must
 * report an active backend and the stream's stored archiving configuration must be enabled. The
 * output calls it once for each stream that routed a message to the data warehouse destination.
 */
package org.zennoren.plugins.datawarehouse.output;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;

/**
 * Decides which streams' messages are archived: those whose archiving is enabled, while a backend
 * is active.
 */
@Singleton
public class DataWarehouseArchiveSelectionService {
    private final DataWarehouseConfigurationService configurationService;
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseArchiveSelectionService(DataWarehouseConfigurationService configurationService,
                                                DataWarehouseBackendService backendService) {
        this.configurationService = configurationService;
        this.backendService = backendService;
    }

    /**
     * The backend check runs first and short-circuits, so no configuration lookup happens while it
     * is off; a stream with no stored configuration counts as not archived.
     */
    public boolean isArchived(String streamId) {
        return backendService.isEnabled() && configurationService.getByStreamId(streamId)
                .map(DataWarehouseArchivingConfiguration::enabled)
                .orElse(false);
    }
}
