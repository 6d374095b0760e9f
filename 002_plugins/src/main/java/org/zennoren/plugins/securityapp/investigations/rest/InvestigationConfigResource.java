package org.zennoren.plugins.securityapp.investigations.rest;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST resource of the investigations settings, registered by the investigations module.
 */
public class InvestigationConfigResource extends RestResource implements PluginRestResource {
}
