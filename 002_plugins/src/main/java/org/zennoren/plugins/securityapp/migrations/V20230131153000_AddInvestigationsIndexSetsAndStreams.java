package org.zennoren.plugins.securityapp.migrations;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the investigations module.
 */
public class V20230131153000_AddInvestigationsIndexSetsAndStreams extends Migration {
}
