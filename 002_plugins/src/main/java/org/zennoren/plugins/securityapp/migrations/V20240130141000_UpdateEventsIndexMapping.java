package org.zennoren.plugins.securityapp.migrations;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the security app module.
 */
public class V20240130141000_UpdateEventsIndexMapping extends Migration {
}
