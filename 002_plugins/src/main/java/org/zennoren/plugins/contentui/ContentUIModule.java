/*
 * Guice plugin module whose only binding adds the external action REST resource to the server.
 */
package org.zennoren.plugins.contentui;

import org.zennoren.plugins.contentui.rest.ExternalActionResource;
import org.graylog2.plugin.PluginModule;

/**
 * Registers the external actions' REST resource.
 */
public class ContentUIModule extends PluginModule {
    @Override
    protected void configure() {
        addRestResource(ExternalActionResource.class);
    }
}
