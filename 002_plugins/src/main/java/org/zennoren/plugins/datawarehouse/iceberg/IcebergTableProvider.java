/*
 * Maps a stream id to its table identifier and returns that table, creating its namespace and the
 * table when they are absent. After loading or creating, it applies each registry schema version
 * newer than the table's schema id, one commit per version, and then makes sure the table
 * properties are set. The method is synchronized so that two callers in this JVM do not both
 * create or upgrade the same table.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.apache.iceberg.Schema;
import org.apache.iceberg.Table;
import org.apache.iceberg.UpdateSchema;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;

/**
 * The table of each stream: created with the initial schema on first use and brought up to the
 * latest schema version, one schema change per version, so that the table's schema id is the
 * registry's version.
 */
@Singleton
public class IcebergTableProvider {

    public static TableIdentifier tableIdentifier(String streamId) {
        final List<String> levels = new ArrayList<>(List.of(IcebergCatalog.STREAMS_NAMESPACE.levels()));
        levels.add(streamId);
        // For stream "s1" this gives namespace streams.s1 and table name s1, so each stream has a
        // namespace of its own.
        return TableIdentifier.of(Namespace.of(levels.toArray(new String[0])), streamId);
    }

    public synchronized Table getOrCreateTable(IcebergCatalog catalog, String streamId) {
        final TableIdentifier identifier = tableIdentifier(streamId);
        if (!catalog.namespaceExists(identifier.namespace())) {
            // The new namespace records the catalog's backend id as its metadata.
            catalog.createNamespace(identifier.namespace(), new NamespaceMetadata(catalog.backendId()));
        }
        final Table table;
        if (catalog.tableExists(identifier)) {
            table = catalog.loadTable(identifier);
        } else {
            final Schema initial = IcebergSchemaRegistry.getInitialSchema();
            table = catalog.createTable(identifier, initial, IcebergSchemaRegistry.getPartitionSpec(initial),
                    IcebergSchemaRegistry.getSortOrder(initial));
        }
        for (IcebergSchemaRegistry.SchemaVersion version : IcebergSchemaRegistry.getSchemaVersionsSince(table.schema().schemaId())) {
            final UpdateSchema update = table.updateSchema();
            version.updates().forEach(schemaUpdate -> schemaUpdate.applyUpdate(update, version));
            update.commit();
        }
        catalog.ensureTableProperties(table);
        return table;
    }
}
