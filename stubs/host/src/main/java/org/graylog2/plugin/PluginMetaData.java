// Stand-in for the host's plug-in metadata type.
package org.graylog2.plugin;

public interface PluginMetaData {
    String getUniqueId();

    String getName();

    String getDescription();
}
