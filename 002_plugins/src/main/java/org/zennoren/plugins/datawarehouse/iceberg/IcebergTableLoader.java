package org.zennoren.plugins.datawarehouse.iceberg;

import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Loads a table by its identifier.
 */
public interface IcebergTableLoader {
    Table loadTable(TableIdentifier name);
}
