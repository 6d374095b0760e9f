package org.zennoren.plugins.datawarehouse.iceberg.events;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * The table was dropped.
 */
public record TableDeletedEvent(TableIdentifier tableIdentifier) {
}
