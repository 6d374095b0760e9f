package org.zennoren.plugins.migrations;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the investigations module.
 */
public class V20230124151200_CreateInvestigationPriorities extends Migration {
}
