package org.zennoren.plugins.datawarehouse.iceberg.events;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * A commit changed the table's data or settings.
 */
public record TableCommittedEvent(TableIdentifier tableIdentifier) {
}
