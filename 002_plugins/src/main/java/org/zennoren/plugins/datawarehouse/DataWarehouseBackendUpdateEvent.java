package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Posted to the cluster when the active backend or its settings change; a null backend id means
 * the data warehouse was disabled.
 */
public record DataWarehouseBackendUpdateEvent(@JsonProperty("backend_id") @Nullable String backendId) {
    public static DataWarehouseBackendUpdateEvent forBackend(DataWarehouseBackendConfig backend) {
        return new DataWarehouseBackendUpdateEvent(backend.id());
    }

    public static DataWarehouseBackendUpdateEvent disabled() {
        return new DataWarehouseBackendUpdateEvent(null);
    }
}
