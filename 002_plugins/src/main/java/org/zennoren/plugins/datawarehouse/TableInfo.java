package org.zennoren.plugins.datawarehouse;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.iceberg.NamespaceMetadata;

/**
 * An Iceberg table with its namespace's metadata and, when they could be read, its statistics.
 */
public record TableInfo(TableIdentifier tableIdentifier, NamespaceMetadata namespaceMetadata,
                        @Nullable TableStatistics tableStatistics) {
}
