package org.zennoren.plugins.illuminate;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.util.Duration;

import java.net.URI;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Illuminate settings; every key starts with "illuminate_".
 */
public class IlluminateConfiguration implements PluginConfigBean {
    private static final String PREFIX = "illuminate_";

    /**
     * The hub's address; the index path is appended to it as is, so it ends in "/".
     */
    @Parameter(value = PREFIX + "hub_base_uri")
    private URI hubBaseUri = URI.create("http://127.0.0.1:8990/");

    @Parameter(value = PREFIX + "hub_index_base")
    private String hubIndexBase = "index.json";

    @Parameter(value = PREFIX + "hub_http_connect_timeout")
    private Duration hubHttpConnectTimeout = Duration.seconds(10);

    @Parameter(value = PREFIX + "elasticsearch_installation_enabled")
    private boolean elasticsearchInstallationEnabled = true;

    /**
     * In development mode bundles can't be changed, and pipelines are read from and written to
     * the development configuration directory.
     */
    @Parameter(value = PREFIX + "development_mode_enabled")
    private boolean developmentModeEnabled = false;

    @Parameter(value = PREFIX + "development_config_dir")
    private String developmentConfigDir = "data/illuminate/development";

    /**
     * How long the finished installation's progress stays visible before its outcome is recorded.
     */
    @Parameter(value = PREFIX + "post_installation_status_delay")
    private Duration postInstallationStatusDelay = Duration.seconds(2);

    public boolean isDevelopmentModeEnabled() {
        return developmentModeEnabled;
    }
}
