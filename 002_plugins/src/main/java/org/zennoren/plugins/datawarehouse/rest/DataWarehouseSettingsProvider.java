/*
 * Supplies the web interface's plugin settings with a single flag taken from the backend service.
 */
package org.zennoren.plugins.datawarehouse.rest;

import jakarta.inject.Inject;

import java.util.Map;

import org.zennoren.plugins.datawarehouse.DataWarehouseBackendService;
import org.graylog2.plugin.ui.PluginUISettingsProvider;

/**
 * Tells the web interface whether the data warehouse is enabled.
 */
public class DataWarehouseSettingsProvider implements PluginUISettingsProvider {
    private final DataWarehouseBackendService backendService;

    @Inject
    public DataWarehouseSettingsProvider(DataWarehouseBackendService backendService) {
        this.backendService = backendService;
    }

    @Override
    public Map<String, Object> pluginSettings() {
        // The flag is read from the backend service on every call, not cached here.
        return Map.of("enabled", backendService.isEnabled());
    }
}
