package org.zennoren.plugins.illuminate.processing;

import org.zennoren.plugins.illuminate.lookup.adapters.IlluminateCSVFileDataAdapter;
import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.dto.DataAdapterDto;

/**
 * Tells bundle CSV data adapters apart and turns them into Illuminate CSV adapters, whose paths are
 * kept relative to the Illuminate data directory.
 */
public final class IlluminateLookupTableServiceFactory {
    private IlluminateLookupTableServiceFactory() {
    }

    public static boolean isCsvAdapter(DataAdapterDto adapter) {
        return adapter.config() instanceof CSVFileDataAdapter.Config;
    }

    public static boolean isIlluminateCsvAdapter(DataAdapterDto adapter) {
        return adapter.config() instanceof IlluminateCSVFileDataAdapter.Config;
    }

    public static IlluminateCSVFileDataAdapter.Config remapCSVAdapterConfig(CSVFileDataAdapter.Config config) {
        return IlluminateCSVFileDataAdapter.Config.builder()
                .path(config.path())
                .separator(config.separator())
                .keyColumn(config.keyColumn())
                .valueColumn(config.valueColumn())
                .build();
    }
}
