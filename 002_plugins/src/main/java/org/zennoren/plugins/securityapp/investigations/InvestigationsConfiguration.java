package org.zennoren.plugins.securityapp.investigations;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Settings of the investigations module (it reads none of its own yet).
 */
public class InvestigationsConfiguration implements PluginConfigBean {
}
