package org.zennoren.plugins.securityapp.investigations.rest;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST resource of AI summaries of investigations, registered by the investigations module.
 */
public class InvestigationSummaryResource extends RestResource implements PluginRestResource {
}
