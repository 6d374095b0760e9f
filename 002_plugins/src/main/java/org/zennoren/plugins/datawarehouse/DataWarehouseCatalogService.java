/*
 * Keeps one MongoDB document per pair of archiving configuration and stream, recording that
 * stream's Iceberg table, backend, title, statistics and restore history. Two sync paths write
 * these documents through upserts keyed on the pair. Archive configurations create or refresh the
 * title and enabled flag, and Iceberg table listings fill in the table, backend and statistics.
 * The clear and orphan methods unset or delete what no longer has a table or configuration.
 * Readers look entries up by id, stream, table, backend or configuration, and the stream-returning
 * ones hand out cursor-backed streams that the caller must close.
 */
package org.zennoren.plugins.datawarehouse;

import com.google.errorprone.annotations.MustBeClosed;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.iceberg.catalog.TableIdentifier;
import org.bson.conversions.Bson;
import org.zennoren.plugins.datawarehouse.archive.TableStatistics;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseArchivingConfiguration;
import org.zennoren.plugins.datawarehouse.rest.DataWarehouseConfigurationService;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.pagination.MongoPaginationHelper;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.shared.utilities.StringUtils;
import org.graylog2.streams.StreamService;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.exists;
import static com.mongodb.client.model.Filters.in;
import static com.mongodb.client.model.Filters.not;
import static com.mongodb.client.model.Filters.or;
import static com.mongodb.client.model.Filters.size;
import static com.mongodb.client.model.Updates.addToSet;
import static com.mongodb.client.model.Updates.combine;
import static com.mongodb.client.model.Updates.pull;
import static com.mongodb.client.model.Updates.set;
import static com.mongodb.client.model.Updates.unset;
import static org.graylog2.database.utils.MongoUtils.idEq;

@Singleton
public class DataWarehouseCatalogService {
    public static final String COLLECTION_NAME = "data_warehouse_catalog";

    private final MongoCollection<CatalogEntry> collection;
    private final StreamService streamService;
    private final DataWarehouseConfigurationService configService;
    private final MongoUtils<CatalogEntry> mongoUtils;
    private final MongoPaginationHelper<CatalogEntry> paginationHelper;

    @Inject
    public DataWarehouseCatalogService(MongoCollections mongoCollections,
                                       StreamService streamService,
                                       DataWarehouseConfigurationService configService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, CatalogEntry.class);
        this.streamService = streamService;
        this.configService = configService;

        // The unique compound index makes (archive_config_id, stream_id) a key, so each upsert
        // below matches at most one document and inserting an existing pair fails with a duplicate
        // key error; creating an index that already exists with the same options leaves it as is,
        // so this can run on every construction.
        this.collection.createIndex(
                Indexes.compoundIndex(
                        Indexes.ascending("archive_config_id"),
                        Indexes.ascending("stream_id")
                ),
                new IndexOptions().unique(true)
        );

        this.mongoUtils = mongoCollections.utils(collection);
        this.paginationHelper = mongoCollections.paginationHelper(collection);
    }


    /**
     * Query and sort run in MongoDB, but the stream permission check cannot, so it goes to the
     * helper as a per-entry filter that receives each entry's stream id.
     */
    public PaginatedList<CatalogEntry> find(Predicate<String> streamPermissionPredicate,
                                            Bson dbQuery,
                                            Bson dbSort,
                                            int page,
                                           int perPage) {
        return paginationHelper.filter(dbQuery)
                .sort(dbSort)
                .perPage(perPage)
                .page(page, catalogEntry -> streamPermissionPredicate.test(catalogEntry.streamId()));
    }


    /**
     * Returns the driver's iterable over the whole collection; each new iteration runs the query
     * again with a fresh cursor.
     */
    public Iterable<CatalogEntry> find()  {
        return collection.find();
    }

    public Optional<CatalogEntry> findById(String catalogId) {
        return mongoUtils.getById(catalogId);
    }

    public Optional<CatalogEntry> findByIcebergTableIdentifier(TableIdentifier tableIdentifier) {
        // Matches the identifier's string form (namespace and name joined by dots), as written by
        // populateCatalogFromIcebergTables; try-with-resources closes the cursor after the first
        // hit, and no match gives an empty Optional.
        try (Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("iceberg_table_identifier", tableIdentifier.toString())))) {
            return stream.findFirst();
        }
    }

    public Optional<CatalogEntry> findByStreamId(String streamId) {
        // Only the pair is unique, so several configurations can share a stream id; with no sort,
        // findFirst returns whichever entry the cursor yields first.
        try (Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("stream_id", streamId)))) {
            return stream.findFirst();
        }
    }

    @MustBeClosed
    public Stream<CatalogEntry> find(List<String> ids) {
        return MongoUtils.stream(collection.find(MongoUtils.stringIdsIn(ids)));
    }

    /**
     * Same contract as above but keyed on stream ids; an empty collection matches no entries.
     */
    @MustBeClosed
    public Stream<CatalogEntry> findByStreamIds(Collection<String> streamIds) {
        return MongoUtils.stream(collection.find(in("stream_id", streamIds)));
    }

    /**
     * Returns a cursor-backed stream just like the two finders above, so callers close it too.
     */
    public Stream<CatalogEntry> findByBackendId(String backendId) {
        return MongoUtils.stream(collection.find(eq("backend_id", backendId)));
    }

    public void save(List<CatalogEntry> entries) {
        // insertMany fails on an empty list and, because of the unique index, on any entry whose
        // pair already exists; under the driver's default ordered insert, the entries before the
        // duplicate stay inserted.
        collection.insertMany(entries);
    }

    public boolean delete(CatalogEntry catalogEntry) {
        // Deletes only an entry that has no Iceberg table and no restore history, where history
        // counts as absent if the field is missing or is an empty array; an entry still pointing
        // at a table or already restored from is kept.
        DeleteResult deleteResult = collection.deleteOne(
                and(
                        idEq(catalogEntry.id()),
                        exists("iceberg_table_identifier", false),
                        or(
                                exists("restore_history", false),
                                size("restore_history", 0)
                        )
                )
        );
        // false means either the id did not exist or one of those conditions kept the entry.
        return deleteResult.getDeletedCount() > 0;
    }

    public Optional<CatalogEntry> findForArchiveConfigId(String archiveConfigId) {
        // Returns one entry even though the index allows one per stream for a configuration id;
        // with no sort, the cursor decides which.
        try (Stream<CatalogEntry> stream = MongoUtils.stream(collection.find(eq("archive_config_id", archiveConfigId)))) {
            return stream.findFirst();
        }
    }

    public void addRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        // Updates only the first entry with this stream id and does not upsert; addToSet appends
        // the operation unless an equal element is already in the array, and creates the array if
        // it is missing.
        collection.updateOne(
                eq("stream_id", streamId),
                addToSet("restore_history", operation)
        );
    }

    public void removeRestoreOperation(String streamId, CatalogEntry.RestoreOperation operation) {
        // pull removes every array element equal to the operation, again only on the first entry
        // with this stream id.
        collection.updateOne(
                eq("stream_id", streamId),
                pull("restore_history", operation)
        );
    }

    /**
     * Loads the matching stream title if the stream still exists
     * @return stream title
     */
    private Optional<String> getStreamTitle(String streamId) {
        // A blank id is rejected here, before the stream service is queried.
        Set<String> streamIds = Set.of(StringUtils.requireNonBlank(streamId, "streamId can't be blank"));

        // The map has a key only for streams that were found, so a deleted stream yields an empty
        // Optional.
        return Optional.ofNullable(streamService.loadStreamTitles(streamIds).get(streamId));
    }

    /**
     * The stream id is the table name. A table whose stream has no archiving config is skipped.
     */
    public void populateCatalogFromIcebergTables(List<TableInfo> tables) {
        // The configuration is looked up twice per table: the filter drops tables that have none,
        // and the map reads it again for its id, throwing IllegalArgumentException if it is gone
        // by then.
        List<UpdateOneModel<CatalogEntry>> writeOps = tables.stream()
                .filter(tableInfo -> configService.getByStreamId(tableInfo.tableIdentifier().name()).isPresent())
                .map(tableInfo -> {
                    // A blank backend id throws inside the stream pipeline, before toList
                    // finishes, so no write from the batch happens.
                    String backendId = StringUtils.requireNonBlank(tableInfo.namespaceMetadata().backendId(),
                            "backendId can't be blank");
                    String streamId = tableInfo.tableIdentifier().name();
                    DataWarehouseArchivingConfiguration archiveConfig = configService.getByStreamId(streamId)
                            .orElseThrow(() -> new IllegalArgumentException(StringUtils.f("No Data Warehouse archiving configuration for stream %s found", streamId)));
                    List<Bson> updates = new ArrayList<>();
                    updates.add(set("iceberg_table_identifier", tableInfo.tableIdentifier().toString()));
                    updates.add(set("backend_id", backendId));

                    // if the stream still exists, set the title to be in sync
                    getStreamTitle(streamId)
                            .ifPresent(title -> updates.add(set("last_known_stream_title", title)));

                    // Missing statistics unset the three fields rather than keep older values, so
                    // the entry shows no statistics.
                    if (tableInfo.tableStatistics() == null) {
                        updates.add(unset("record_count"));
                        updates.add(unset("min_timestamp"));
                        updates.add(unset("max_timestamp"));
                    } else {
                        TableStatistics stats = tableInfo.tableStatistics();
                        updates.add(set("record_count", stats.recordCount()));
                        updates.add(set("min_timestamp", stats.minTimestamp()));
                        updates.add(set("max_timestamp", stats.maxTimestamp()));
                    }

                    // Example: table identifier "dwh.s1" with config id "c1" upserts the entry
                    // with archive_config_id "c1" and stream_id "s1"; if that entry is absent, it
                    // is created with those two fields plus the set values.
                    return new UpdateOneModel<CatalogEntry>(and(
                            eq("archive_config_id", archiveConfig.id()),
                            eq("stream_id", streamId)
                    ),
                            combine(updates),
                            new UpdateOptions().upsert(true)
                    );
                })
                .toList();

        // bulkWrite rejects an empty list, so the call is skipped when every table was filtered
        // out.
        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    public void clearOrphanTableIdentifiers(List<TableInfo> allTables) {
        // Every entry whose identifier is not in this list loses it, so an empty list clears the
        // identifier on every entry; entries without the field also match, but nothing changes for
        // them.
        List<String> tableIdentifiers = allTables.stream()
                .map(tableInfo -> tableInfo.tableIdentifier().toString())
                .toList();
        // Statistics fields are left in place here, unlike in clearTableIdentifiers.
        collection.updateMany(           not(in("iceberg_table_identifier", tableIdentifiers)), unset("iceberg_table_identifier"));
    }


    public void clearTableIdentifiers(List<TableIdentifier> tableIdentifiers) {
        // Collecting into a set collapses duplicates; the strings must equal the stored toString
        // form to match.
        Set<String> stringIds = tableIdentifiers.stream()
                .map(TableIdentifier::toString)
                .collect(Collectors.toSet());

        // Removes the identifier together with the statistics, leaving the entry like one never
        // synced with a table; backend_id and title are kept.
        collection.updateMany(
                in("iceberg_table_identifier", stringIds),
                combine(
                        unset("iceberg_table_identifier"),
                        unset("min_timestamp"),
                        unset("max_timestamp"),
                        unset("record_count")
                )
        );
    }

    /**
     * A newly upserted entry gets only the pair from the filter plus the title and enabled flag,
     * with no table or backend until the Iceberg tables are synced.
     */
    public void populateCatalogFromArchiveConfigs(List<DataWarehouseArchivingConfiguration> configurations) {
        // Unlike the Iceberg sync, no configuration is skipped; on an existing entry, title and
        // enabled flag are overwritten while table, backend and statistics stay.
        List<UpdateOneModel<CatalogEntry>> writeOps = configurations.stream()
                .map(archiveConfig -> {
                    Bson update = combine(
                            set("last_known_stream_title", archiveConfig.lastKnownStreamTitle()),
                            set("data_warehouse_enabled", archiveConfig.enabled())
                    );
                    return new UpdateOneModel<CatalogEntry>(
                            and(
                                    eq("archive_config_id", archiveConfig.id()),
                                    eq("stream_id", archiveConfig.streamId())
                            ),
                            update,
                            new UpdateOptions().upsert(true)
                    );
                })
                .toList();

        if (!writeOps.isEmpty()) {
            collection.bulkWrite(writeOps);
        }
    }

    /**
     * Deletes the entries of the given archive config ids that have no Iceberg table identifier
     * and unsets the data warehouse enabled flag on the remaining entries of these ids.
     */
    public void removeOrphans(List<String> archiveConfigIds) {
        // eq with null matches entries whose field is null or missing, so only entries without a
        // table are deleted; an empty id list matches nothing.
        collection.deleteMany(and(
                in("archive_config_id", archiveConfigIds),
                Filters.eq("iceberg_table_identifier", null)
        ));
        // Runs after the delete, so only entries that still have a table lose the enabled flag,
        // and those stay in the catalog.
        collection.updateMany(
                in("archive_config_id", archiveConfigIds),
                unset("data_warehouse_enabled"));
    }

    /**
     * Streams the aggregation cursor's results decoded as resultClass; callers close the stream to
     * release the cursor.
     */
    public <T> Stream<T> aggregate(List<Bson> pipeline, Class<T> resultClass) {
        return MongoUtils.stream(collection.aggregate(pipeline, resultClass));
    }
}
