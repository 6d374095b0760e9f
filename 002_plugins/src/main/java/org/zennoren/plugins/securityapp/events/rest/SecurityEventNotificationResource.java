package org.zennoren.plugins.securityapp.events.rest;

import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.shared.rest.resources.RestResource;

/**
 * REST resource of security event notifications, registered by the security app module.
 */
public class SecurityEventNotificationResource extends RestResource implements PluginRestResource {
}
