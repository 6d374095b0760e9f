package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Posted when stream archiving configurations were created or changed.
 */
public record DataWarehouseArchivingConfigUpdateEvent(@JsonProperty("config_ids") List<String> configIds) {
}
