package org.zennoren.plugins.datawarehouse.iceberg.events;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * The table was created.
 */
public record TableCreatedEvent(TableIdentifier tableIdentifier) {
}
