package org.zennoren.plugins.securityapp.investigations.rest;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST resource of investigation statuses, registered by the investigations module.
 */
public class StatusResource extends RestResource implements PluginRestResource {
}
