/*
 * Stores copies of earlier asset revisions in their own collection and reads them back by the id
 * of the asset they belong to. Each copy gets a fresh id on insert, so one asset can have many
 * rows. The index on originalId and then revision serves both the single-revision lookup and the
 * ordered stream. The current revision lives in DBAssetService, and streamAllOrderedRevisions
 * appends it after the history rows.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.Document;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.rest.models.SortOrder;

/**
 * Keeps the replaced revisions of assets in "security_asset_history", each under its own id and
 * with the asset's id as originalId.
 */
public class DBAssetHistoryService {
    public static final String COLLECTION_NAME = "security_asset_history";

    private final MongoCollection<AssetDto> collection;
    private final DBAssetService dbAssetService;

    @Inject
    public DBAssetHistoryService(MongoCollections mongoCollections, DBAssetService dbAssetService) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.dbAssetService = dbAssetService;
        // Compound index on orig_id and then revision. It matches the equality test on both fields
        // in getRevision and the sort by revision in streamAllOrderedRevisions.
        collection.createIndex(new Document(AssetDto.FIELD_ORIGINAL_ID, 1).append(AssetDto.FIELD_REVISION, 1));
    }

    public AssetDto saveAssetRevision(AssetDto revision) {
        // Clears the id so Mongo assigns a new one; keeping the asset's own id would give its
        // revisions one shared _id, and the second insert would fail. This method does not set
        // originalId, so the caller must already have put the asset's id there.
        final AssetDto toInsert = revision.toBuilder().id(null).build();
        // Returns the copy carrying its newly assigned id.
        return toInsert.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(toInsert))).build();
    }

    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, SortOrder order,
                                                 String sortField, Predicate<AssetDto> filter) {
        // Uses the same query syntax and page arithmetic as the live assets, applied to the
        // history rows.
        return DBAssetService.findPaginated(collection, DBAssetService.queryFilter(query, AssetDto.FIELD_NAME),
                order.toBsonSort(sortField), page, perPage, filter);
    }

    public Optional<AssetDto> getRevision(String assetId, Integer revision) {
        // Empty when no history row of that asset has that revision; the current revision is not
        // searched here.
        return Optional.ofNullable(collection.find(Filters.and(
                Filters.eq(AssetDto.FIELD_ORIGINAL_ID, assetId),
                Filters.eq(AssetDto.FIELD_REVISION, revision))).first());
    }

    /**
     * Every revision of the asset, oldest first: the replaced ones from the history, then the
     * current one while the asset exists.
     */
    public Stream<AssetDto> streamAllOrderedRevisions(String assetId) {
        final Stream<AssetDto> replaced = MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_ORIGINAL_ID, assetId))
                .sort(Sorts.ascending(AssetDto.FIELD_REVISION)));
        // Adds the current asset only when get finds it, so a deleted asset, or an invalid id,
        // yields just its history rows.
        return Stream.concat(replaced, dbAssetService.get(assetId).stream());
    }
}
