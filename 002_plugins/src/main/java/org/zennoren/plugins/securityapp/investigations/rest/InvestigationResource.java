package org.zennoren.plugins.securityapp.investigations.rest;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST resource of investigations, registered by the investigations module.
 */
public class InvestigationResource extends RestResource implements PluginRestResource {
}
