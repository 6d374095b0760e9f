/*
 * Declares the catalog operations the data warehouse needs, combining table lookup with creating,
 * listing and dropping tables and namespaces. As an AutoCloseable, a catalog is meant to be closed
 * once its user is done with it. Namespace operations take NamespaceMetadata rather than raw
 * property maps.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.List;
import java.util.Optional;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;

/**
 * The data warehouse's view of an Iceberg catalog on one backend. Each stream's table lives in
 * its own namespace below STREAMS_NAMESPACE.
 */
public interface IcebergCatalog extends IcebergTableLoader, AutoCloseable {
    /**
     * Stream tables sit at streams.<streamId>.<streamId>, as built by
     * IcebergTableProvider.tableIdentifier.
     */
    Namespace STREAMS_NAMESPACE = Namespace.of("streams");

    String name();

    String backendId();

    boolean tableExists(TableIdentifier name);

    Table loadTable(TableIdentifier name);

    void ensureTableProperties(Table table);

    List<TableIdentifier> listTables();

    void dropTable(TableIdentifier name);

    Table createTable(TableIdentifier name, Schema schema, PartitionSpec partitionSpec, SortOrder sortOrder);

    void createNamespace(Namespace namespace, NamespaceMetadata metadata);

    boolean namespaceExists(Namespace namespace);

    Optional<NamespaceMetadata> loadMetadata(Namespace namespace);

    boolean setProperties(Namespace namespace, NamespaceMetadata namespaceMetadata);
}
