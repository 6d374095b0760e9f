package org.zennoren.plugins.securityapp.migrations;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the investigations module.
 */
public class V20240617213300_ApplyInvestigationMessagesIndexMapping extends Migration {
}
