/*
 * Resolves the backend marked active in the data warehouse config into what is needed to open an
 * Iceberg catalog: the backend id, its output path as the warehouse location, and the properties
 * every new table gets. Each call to get reads the config afresh, so a change of active backend
 * shows up on the next call.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Inject;

import java.util.Map;

import org.apache.iceberg.TableProperties;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendConfig;
import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.zennoren.plugins.datawarehouse.DataWarehouseConfig;

/**
 * The Iceberg settings of the active backend: where its tables live and the properties they get.
 */
public class DataWarehouseIcebergSettingsProvider {
    private final DataWarehouseBackendService backendService;

    public record IcebergSettings(String backendId, String warehouseLocation, Map<String, String> tableProperties) {
    }

    @Inject
    public DataWarehouseIcebergSettingsProvider(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    /**
     * Throws IllegalStateException when no existing backend is active.
     */
    public IcebergSettings get() {
        final DataWarehouseConfig config = backendService.getConfig();
        final DataWarehouseBackendConfig backend = backendService.getBackend(config.activeBackend())
                .orElseThrow(() -> new IllegalStateException("No active data warehouse backend"));
        // Every table gets Parquet as its default file format and the configured target file size,
        // written as a decimal string because Iceberg table properties are strings.
        return new IcebergSettings(backend.id(), backend.settings().outputPath(), Map.of(
                TableProperties.DEFAULT_FILE_FORMAT, "parquet",
                TableProperties.WRITE_TARGET_FILE_SIZE_BYTES, String.valueOf(config.icebergTargetFileSize())));
    }
}
