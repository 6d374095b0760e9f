// Stand-in for the host's marker type of plug-in REST resources.
package org.graylog2.plugin.rest;

public interface PluginRestResource {
}
