// Stand-in for the host's marker type of plug-in configuration beans.
package org.graylog2.plugin;

public interface PluginConfigBean {
}
