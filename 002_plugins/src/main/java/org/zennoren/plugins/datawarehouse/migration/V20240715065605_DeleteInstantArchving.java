package org.zennoren.plugins.datawarehouse.migration;

import org.graylog2.migrations.Migration;

/**
 * Migration registered by the data warehouse module.
 */
public class V20240715065605_DeleteInstantArchving extends Migration {
}
