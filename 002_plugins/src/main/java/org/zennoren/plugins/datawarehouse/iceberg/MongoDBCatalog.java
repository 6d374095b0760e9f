/*
 * Implements an Iceberg metastore catalog on two MongoDB collections: one document per table
 * holding its namespace, name and current metadata file location, and one document per namespace
 * holding its properties. Metadata and data files are read and written through a single
 * HadoopFileIO below the warehouse location. Table operations refresh by looking up the table
 * document. They commit either by inserting that document for a new table or by a conditional
 * update matching the previous metadata location. Namespaces are stored as their dotted string and
 * split back on dots when listed.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.iceberg.BaseMetastoreCatalog;
import org.apache.iceberg.BaseMetastoreTableOperations;
import org.apache.iceberg.CatalogUtil;
import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.Table;
import org.apache.iceberg.TableMetadata;
import org.apache.iceberg.TableOperations;
import org.apache.iceberg.catalog.Namespace;
import org.apache.iceberg.catalog.SupportsNamespaces;
import org.apache.iceberg.catalog.TableIdentifier;
import org.apache.iceberg.exceptions.AlreadyExistsException;
import org.apache.iceberg.exceptions.CommitFailedException;
import org.apache.iceberg.exceptions.NamespaceNotEmptyException;
import org.apache.iceberg.exceptions.NoSuchNamespaceException;
import org.apache.iceberg.exceptions.NoSuchTableException;
import org.apache.iceberg.hadoop.HadoopFileIO;
import org.apache.iceberg.io.FileIO;
import org.bson.Document;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableCommittedEvent;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableCreatedEvent;
import org.zennoren.plugins.datawarehouse.iceberg.events.TableDeletedEvent;
import org.graylog2.events.ClusterEventBus;

/**
 * An Iceberg catalog that keeps namespaces and each table's current metadata file location in
 * MongoDB, and the tables' files below the backend's directory (Hadoop's local file system). A
 * commit swaps the metadata location only when it still is the one the commit started from. Table
 * creations, commits and drops are posted to the cluster.
 */
public class MongoDBCatalog extends BaseMetastoreCatalog implements SupportsNamespaces {
    public static final String TABLES_COLLECTION = "data_warehouse_iceberg_tables";
    public static final String NAMESPACES_COLLECTION = "data_warehouse_iceberg_namespaces";

    private final String name;
    private final String warehouseLocation;
    private final Map<String, String> tableProperties;
    private final MongoCollection<Document> tables;
    private final MongoCollection<Document> namespaces;
    private final ClusterEventBus clusterEventBus;
    private final FileIO fileIO;

    public MongoDBCatalog(String name, String warehouseLocation, Map<String, String> tableProperties,
                          MongoDatabase database, ClusterEventBus clusterEventBus) {
        this.name = name;
        // Trailing slashes are stripped so table locations join with a single slash, for example
        // "/data/wh//" becomes "/data/wh".
        this.warehouseLocation = warehouseLocation.replaceAll("/+$", "");
        // The properties are copied into an immutable map, so later changes to the caller's map
        // don't reach tables created afterwards.
        this.tableProperties = Map.copyOf(tableProperties);
        this.tables = database.getCollection(TABLES_COLLECTION);
        this.namespaces = database.getCollection(NAMESPACES_COLLECTION);
        this.clusterEventBus = clusterEventBus;
        // This one FileIO serves every table of the catalog and is closed in close.
        this.fileIO = new HadoopFileIO(new Configuration());
        // The unique indexes make inserting a second document for the same table or namespace fail
        // with a write error, which doCommit and createNamespace turn into AlreadyExistsException.
        tables.createIndex(Indexes.ascending("namespace", "name"), new IndexOptions().unique(true));
        namespaces.createIndex(Indexes.ascending("namespace"), new IndexOptions().unique(true));
    }

    @Override
    public String name() {
        return name;
    }

    /**
     * The properties every table of this catalog gets.
     */
    public Map<String, String> getProperties() {
        return tableProperties;
    }

    public Table createTable(TableIdentifier identifier, Schema schema, PartitionSpec spec, SortOrder sortOrder) {
        // buildTable goes through newTableOps, so creation ends in doCommit with a null base,
        // which inserts the table document and posts the creation event.
        return buildTable(identifier, schema)
                .withPartitionSpec(spec)
                .withSortOrder(sortOrder)
                .withProperties(tableProperties)
                .create();
    }

    @Override
    protected TableOperations newTableOps(TableIdentifier identifier) {
        return new MongoTableOperations(identifier);
    }

    @Override
    protected String defaultWarehouseLocation(TableIdentifier identifier) {
        // For warehouse /data/wh and table streams.s1.s1, this gives /data/wh/streams/s1/s1.
        return warehouseLocation + "/" + String.join("/", identifier.namespace().levels()) + "/" + identifier.name();
    }

    /**
     * The tables in the namespace and in the namespaces below it.
     */
    @Override
    public List<TableIdentifier> listTables(Namespace namespace) {
        final String prefix = namespace.toString();
        final List<TableIdentifier> identifiers = new ArrayList<>();
        for (Document table : tables.find()) {
            final String tableNamespace = table.getString("namespace");
            // Every table document is read and filtered here rather than in the query. The prefix
            // check ends with a dot, so namespace "a" matches "a" and "a.b" but not "ab", and an
            // empty namespace matches every table.
            if (prefix.isEmpty() || tableNamespace.equals(prefix) || tableNamespace.startsWith(prefix + ".")) {
                // The stored dotted namespace is split back into levels, which holds only while no
                // level contains a dot.
                identifiers.add(TableIdentifier.of(Namespace.of(tableNamespace.split("\\.")), table.getString("name")));
            }
        }
        return identifiers;
    }

    @Override
    public boolean dropTable(TableIdentifier identifier, boolean purge) {
        final TableOperations ops = newTableOps(identifier);
        // The last metadata is loaded before the document is deleted, because afterwards the table
        // could no longer be resolved to find its files. For an absent table, current() is null.
        final TableMetadata lastMetadata = ops.current();
        if (tables.deleteOne(tableFilter(identifier)).getDeletedCount() == 0) {
            // Nothing was deleted, so the table did not exist: no event is posted and no files are
            // touched.
            return false;
        }
        if (purge && lastMetadata != null) {
            // Purging deletes the files reachable from the last metadata through the catalog's
            // FileIO.
            CatalogUtil.dropTableData(ops.io(), lastMetadata);
        }
        clusterEventBus.post(new TableDeletedEvent(identifier));
        return true;
    }

    @Override
    public void renameTable(TableIdentifier from, TableIdentifier to) {
        throw new UnsupportedOperationException("Tables can't be renamed");
    }

    @Override
    public void createNamespace(Namespace namespace, Map<String, String> metadata) {
        try {
            namespaces.insertOne(new Document("namespace", namespace.toString()).append("properties", new Document(new HashMap<String, Object>(metadata))));
        } catch (MongoWriteException e) {
            // Any write error, including the unique-index violation, is reported as an already
            // existing namespace.
            throw new AlreadyExistsException("Namespace already exists: %s", namespace);
        }
    }

    @Override
    public List<Namespace> listNamespaces(Namespace namespace) {
        final List<Namespace> result = new ArrayList<>();
        for (Document document : namespaces.find()) {
            final Namespace candidate = Namespace.of(document.getString("namespace").split("\\."));
            // Only direct children are returned. For namespace streams, streams.s1 matches but
            // streams.s1.x does not, being one level too deep. With an empty namespace, every
            // top-level namespace matches.
            if (candidate.length() == namespace.length() + 1
                    && (namespace.isEmpty() || candidate.toString().startsWith(namespace + "."))) {
                result.add(candidate);
            }
        }
        return result;
    }

    @Override
    public Map<String, String> loadNamespaceMetadata(Namespace namespace) {
        final Document document = namespaces.find(Filters.eq("namespace", namespace.toString())).first();
        if (document == null) {
            throw new NoSuchNamespaceException("Namespace does not exist: %s", namespace);
        }
        final Map<String, String> properties = new HashMap<>();
        // Stored values are turned into strings, so properties read back as text whatever type
        // they were stored with.
        document.get("properties", Document.class).forEach((key, value) -> properties.put(key, String.valueOf(value)));
        return properties;
    }

    @Override
    public boolean dropNamespace(Namespace namespace) {
        // Only tables whose namespace is exactly this one block the drop, so tables in child
        // namespaces do not.
        if (tables.countDocuments(Filters.eq("namespace", namespace.toString())) > 0) {
            throw new NamespaceNotEmptyException("Namespace %s is not empty", namespace);
        }
        // Returns false when no namespace document existed.
        return namespaces.deleteOne(Filters.eq("namespace", namespace.toString())).getDeletedCount() > 0;
    }

    @Override
    public boolean setProperties(Namespace namespace, Map<String, String> properties) {
        // Loading first throws NoSuchNamespaceException for an unknown namespace. Given keys
        // replace existing ones, and the whole property document is then written back. The result
        // is false when the stored document ends up unchanged.
        final Map<String, String> merged = new HashMap<>(loadNamespaceMetadata(namespace));
        merged.putAll(properties);
        return namespaces.updateOne(Filters.eq("namespace", namespace.toString()),
                Updates.set("properties", new Document(new HashMap<String, Object>(merged)))).getModifiedCount() > 0;
    }

    @Override
    public boolean removeProperties(Namespace namespace, Set<String> properties) {
        final Map<String, String> remaining = new HashMap<>(loadNamespaceMetadata(namespace));
        // Removing keys that aren't present leaves the document as it was, so getModifiedCount is
        // zero and false is returned.
        remaining.keySet().removeAll(properties);
        return namespaces.updateOne(Filters.eq("namespace", namespace.toString()),
                Updates.set("properties", new Document(new HashMap<String, Object>(remaining)))).getModifiedCount() > 0;
    }

    @Override
    public void close() {
        fileIO.close();
    }

    private static org.bson.conversions.Bson tableFilter(TableIdentifier identifier) {
        return Filters.and(Filters.eq("namespace", identifier.namespace().toString()), Filters.eq("name", identifier.name()));
    }

    /**
     * Binds Iceberg's metastore table operations to one table identifier, reading and swapping
     * that table's metadata location in the tables collection.
     */
    private class MongoTableOperations extends BaseMetastoreTableOperations {
        private final TableIdentifier identifier;

        MongoTableOperations(TableIdentifier identifier) {
            this.identifier = identifier;
        }

        @Override
        protected String tableName() {
            return identifier.toString();
        }

        @Override
        public FileIO io() {
            return fileIO;
        }

        @Override
        protected void doRefresh() {
            final Document table = tables.find(tableFilter(identifier)).first();
            if (table == null) {
                // A table this operations object already knew but whose document is gone has been
                // dropped, so refresh fails. For a table never seen, refresh is disabled and the
                // current metadata stays null, which is how a table that is not yet created looks.
                if (currentMetadataLocation() != null) {
                    throw new NoSuchTableException("Table does not exist: %s", identifier);
                }
                disableRefresh();
                return;
            }
            // refreshFromMetadataLocation reads the metadata file named in the document through
            // the catalog's FileIO.
            refreshFromMetadataLocation(table.getString("metadata_location"));
        }

        @Override
        protected void doCommit(TableMetadata base, TableMetadata metadata) {
            // The new metadata file is written before the document changes; the first argument
            // marks a table being created.
            final String newLocation = writeNewMetadataIfRequired(base == null, metadata);
            if (base == null) {
                try {
                    // If another node created the table first, the unique index makes this insert
                    // fail, and creation reports that the table already exists.
                    tables.insertOne(new Document("namespace", identifier.namespace().toString())
                            .append("name", identifier.name())
                            .append("metadata_location", newLocation));
                } catch (MongoWriteException e) {
                    throw new AlreadyExistsException("Table already exists: %s", identifier);
                }
                clusterEventBus.post(new TableCreatedEvent(identifier));
                return;
            }
            // The update matches only while the document still points at the base metadata this
            // commit started from. If another commit moved it in the meantime, nothing is
            // modified.
            final long updated = tables.updateOne(
                    Filters.and(tableFilter(identifier), Filters.eq("metadata_location", base.metadataFileLocation())),
                    Updates.set("metadata_location", newLocation)).getModifiedCount();
            if (updated == 0) {
                // CommitFailedException is the exception Iceberg's commit retry logic reacts to by
                // refreshing and trying again.
                throw new CommitFailedException("Table %s was changed by another commit", identifier);
            }
            // Events are posted only after the MongoDB write succeeded.
            clusterEventBus.post(new TableCommittedEvent(identifier));
        }
    }
}
