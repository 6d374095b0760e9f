// Stand-in for the host's provider of a plug-in's settings for the web interface.
package org.graylog2.plugin.ui;

import java.util.Map;

public interface PluginUISettingsProvider {
    Map<String, Object> pluginSettings();
}
