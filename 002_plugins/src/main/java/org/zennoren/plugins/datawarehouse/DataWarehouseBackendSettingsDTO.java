package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The settings of a file-system backend: the directory, shared by all nodes, that holds the
 * Iceberg tables.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseBackendSettingsDTO(@JsonProperty("type") String type,
                                              @JsonProperty("output_path") String outputPath) {
    public static final String TYPE_FILE_SYSTEM = "fs-1";

    @JsonCreator
    public DataWarehouseBackendSettingsDTO {
        if (type == null) {
            type = TYPE_FILE_SYSTEM;
        }
    }
}
