/*
 * Puts a MongoDBCatalog behind the IcebergCatalog interface and ties it to one non-blank backend
 * id. Most methods pass straight through to the wrapped catalog. The wrapper adds three things: it
 * brings table properties in line with the catalog's properties in a single commit, it tries to
 * drop a table's namespace after the table is dropped, and it converts NamespaceMetadata to and
 * from the string maps the catalog stores by using the ObjectMapper.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.graylog2.jackson.TypeReferences;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultIcebergCatalog implements IcebergCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultIcebergCatalog.class);
    private final MongoDBCatalog catalog;
    private final String backendId;
    private final ObjectMapper objectMapper;

    @Inject
    public DefaultIcebergCatalog(@Assisted MongoDBCatalog catalog, String backendId, ObjectMapper objectMapper) {
        this.catalog = catalog;
        this.backendId = StringUtils.requireNonBlank(backendId, "backendId can't be blank");
        this.objectMapper = objectMapper;
    }

    @Override
    public String name() {
        return catalog.name();
    }

    @Override
    public String backendId() {
        return backendId;
    }

    @Override
    public boolean tableExists(TableIdentifier name) {
        return catalog.tableExists(name);
    }

    @Override
    public Table loadTable(TableIdentifier name) {
        return catalog.loadTable(name);
    }

    @VisibleForTesting
    public void ensureTableProperties(Table table, Map<String, String> properties) {
        final var existingProperties = table.properties();
        // When the maps are already equal, no update is started, so no commit is made.
        if (existingProperties.equals(properties)) {
            return;
        }

        final var update = table.updateProperties();
        final var difference = Maps.difference(existingProperties, properties);
        // Keys with different values take the desired value, keys found only in the desired map
        // are added, and keys found only on the table are removed. For example, existing {a=1,b=2}
        // and desired {a=3,c=4} lead to setting a=3, setting c=4 and removing b.
        difference.entriesDiffering().keySet().forEach(k -> update.set(k, properties.get(k)));
        difference.entriesOnlyOnRight().forEach(update::set);
        difference.entriesOnlyOnLeft().keySet().forEach(update::remove);

        // All changes are applied together in this single commit.
        update.commit();
    }

    @Override
    public void ensureTableProperties(Table table) {
        // The desired properties are the wrapped catalog's own properties, so the table ends up
        // with exactly that property set.
        ensureTableProperties(table, catalog.getProperties());
    }

    @Override
    public List<TableIdentifier> listTables() {
        // Only tables in the streams namespace are listed.
        return this.catalog.listTables(IcebergCatalog.STREAMS_NAMESPACE);
    }

    @Override
    public void dropTable(TableIdentifier name) {
        // The namespace drop is tried only when the table drop reports success. A namespace that
        // still holds other tables is logged and kept, while other exceptions from dropNamespace
        // propagate.
        if (catalog.dropTable(name)) {
            try {
                catalog.dropNamespace(name.namespace());
            } catch (NamespaceNotEmptyException e) {
                LOG.warn("Skipping deletion of namespace '{}' for table '{}'. Another table is sharing the same namespace", name.namespace(), name);
            }
        }
    }

    @Override
    public Table createTable(final TableIdentifier name,
                             final Schema schema,
                             final PartitionSpec partitionSpec,
                             final SortOrder sortOrder) {
        return catalog.createTable(name, schema, partitionSpec, sortOrder);
    }

    @Override
    public void createNamespace(Namespace namespace, NamespaceMetadata metadata) {
        // The metadata is flattened by Jackson into a Map of strings, which is the form the
        // catalog stores for a namespace.
        catalog.createNamespace(namespace, objectMapper.convertValue(metadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public boolean namespaceExists(Namespace namespace) {
        return catalog.namespaceExists(namespace);
    }

    @Override
    public Optional<NamespaceMetadata> loadMetadata(Namespace namespace) {
        try {
            // A missing namespace gives an empty Optional rather than an exception; the stored
            // string map is converted back into NamespaceMetadata.
            return Optional.of(objectMapper.convertValue(catalog.loadNamespaceMetadata(namespace), NamespaceMetadata.class));
        } catch (NoSuchNamespaceException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean setProperties(Namespace namespace, NamespaceMetadata namespaceMetadata) {
        // The metadata is converted the same way as in createNamespace, and the catalog's boolean
        // result is returned unchanged.
        return catalog.setProperties(namespace, objectMapper.convertValue(namespaceMetadata, TypeReferences.MAP_STRING_STRING));
    }

    @Override
    public void close() throws Exception {
        catalog.close();
    }
}
