package org.zennoren.plugins.securityapp.dashboards;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the security app module.
 */
public class V20220222140000_InitializeSecurityViews extends Migration {
}
