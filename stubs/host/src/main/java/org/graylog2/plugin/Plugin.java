// Stand-in for the host's plug-in type, the start that the host loads through ServiceLoader.
package org.graylog2.plugin;

import java.util.Collection;

public interface Plugin {
    PluginMetaData metadata();

    Collection<PluginModule> modules();
}
