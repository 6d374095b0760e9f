// Stand-in for the host's base of plug-in modules that add to the search and views subsystem.
package org.zennoren.plugins.views;

import org.graylog2.plugin.PluginModule;

public abstract class ViewsModule extends PluginModule {
}
