package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Posted when a stream archiving configuration was deleted.
 */
public record DataWarehouseConfigDeleteEvent(@JsonProperty("config_id") String configId) {
}
