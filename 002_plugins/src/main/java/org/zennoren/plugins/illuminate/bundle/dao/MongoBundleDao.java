/*
 * Stores Illuminate bundle records in a MongoDB collection and tracks which bundle, and which
 * packs inside it, are enabled. Plain reads and writes go through a Jackson-mapped wrapper.
 * Pack-level toggles use the raw collection because they need array filters: each one matches the
 * bundle by version and changes only the array elements whose pack_id is in a given set. Both
 * handles point at the same collection. Nothing here stops two bundles being enabled at once, so
 * switching bundles means calling disableActiveBundle before enableBundle.
 */
package org.zennoren.plugins.illuminate.bundle.dao;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.ImmutableList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.client.model.DBCollectionUpdateOptions;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.bson.types.ObjectId;
import org.zennoren.plugins.illuminate.illuminatehub.IlluminateVersionParser;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.shared.utilities.StringUtils;
import org.mongojack.DBQuery;
import org.mongojack.DBUpdate;
import org.mongojack.JacksonDBCollection;

@Singleton
public class MongoBundleDao implements BundleDao {
    public static final String COLLECTION_NAME = "illuminate_bundle";
    /**
     * Filled with an array name and a field, e.g. ("packs", "enabled") gives "packs.$[].enabled",
     * the all-positional operator that changes that field on every element of the array.
     */
    public static final String FORMAT_FIELD_ARRAY_FIELD = "%s.$[].%s";
    /**
     * Filtered positional prefix: only elements matching the "element" array filter are touched,
     * so every update using it must pass the options built by filterPacks.
     */
    public static final String SPOTLIGHT_PACKS_ELEMENT = "spotlight_packs.$[element].";

    private final DBCollection dbCollection;
    private final JacksonDBCollection<BundleRecord, ObjectId> jacksonDBCollection;

    @Inject
    public MongoBundleDao(MongoConnection mongoConnection, MongoJackObjectMapperProvider objectMapperProvider) {
        this.dbCollection = mongoConnection.getDatabase().getCollection(COLLECTION_NAME);
        // Wraps the same DBCollection held above, so the typed and raw handles read and write the
        // same documents.
        this.jacksonDBCollection = JacksonDBCollection.wrap(this.dbCollection, BundleRecord.class, ObjectId.class, objectMapperProvider.get());
    }

    @Override
    public Optional<BundleRecord> readOne(String bundleId) {
        // Loads every document with this bundle_id into a list and returns the first, or an empty
        // Optional when none match.
        return this.jacksonDBCollection.find(DBQuery.is("bundle_id", bundleId)).toArray().stream().findFirst();
    }

    @Override
    public BundleRecord save(BundleRecord bundleRecord) {
        return this.jacksonDBCollection.save(bundleRecord).getSavedObject();
    }

    @Override
    public int delete(String id) {
        // Removes by _id, so id must be a 24-character hex ObjectId or the constructor
        // throws. Returns the number of removed documents, which is 0 when nothing matched.
        return this.jacksonDBCollection.removeById(new ObjectId(id)).getN();
    }

    @Override
    public List<BundleRecord> readAll() {
        return this.jacksonDBCollection.find().toArray();
    }

    @Override
    public List<Version> readAllVersions() {
        // Projects only the version field and parses each value; versions the parser returns null
        // for are dropped.
        return StreamSupport.stream(
                        jacksonDBCollection.getDbCollection().find(new BasicDBObject(), new BasicDBObject("version", true)).spliterator(),
                        false
                )
                .map(s -> s.get("version").toString())
                .map(IlluminateVersionParser::parse)
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public Optional<BundleRecord> readOneByVersion(String version) {
        final DBQuery.Query filter = DBQuery.is("version", version);
        // findOne yields null when no document has this exact version string, hence ofNullable.
        return Optional.ofNullable(this.jacksonDBCollection.findOne(filter));
    }

    @Override
    public Optional<BundleRecord> getActiveBundle() {
        // The active bundle is whichever document findOne returns with enabled true; if several
        // are enabled, only one of them is returned.
        return Optional.ofNullable(this.jacksonDBCollection.findOne(queryEnabled()));
    }

    @Override
    public boolean hasActiveBundle() {
        return this.jacksonDBCollection.getCount(queryEnabled()) > 0;
    }

    private DBQuery.Query queryEnabled() {
        return DBQuery.is("enabled", true);
    }

    private DBQuery.Query querySpotlightPacksExist() {
        return DBQuery.exists("spotlight_packs");
    }

    @Override
    public void disableActiveBundle() {
        // Runs first because the next update clears the bundle's enabled flag, after which
        // queryEnabled would no longer match it. It is limited to documents that have
        // spotlight_packs, since MongoDB rejects a $[] update on a path that does not exist.
        this.jacksonDBCollection.update(queryEnabled().and(querySpotlightPacksExist()), DBUpdate.set(StringUtils.f(FORMAT_FIELD_ARRAY_FIELD, "spotlight_packs", "enabled"), false));
        this.jacksonDBCollection.update(queryEnabled(), DBUpdate
                .set("enabled", false)
                .set(StringUtils.f(FORMAT_FIELD_ARRAY_FIELD, "packs", "enabled"), false));
    }

    @Override
    public void enableBundle(String version) {
        // Sets only the bundle-level flag; the packs inside stay as they are until
        // markPacksAsEnabled is called.
        this.jacksonDBCollection.update(queryByVersion(version), DBUpdate.set("enabled", true));
    }

    private DBQuery.Query queryByVersion(String version) {
        return DBQuery.is("version", version);
    }

    @Override
    public void markPacksAsEnabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds) {
        // Empty sets are skipped: $in over no values matches no element, so the update would
        // change nothing.
        if (!processingPackIds.isEmpty()) {
            this.dbCollection.update(directQueryByVersion(version), setFieldForMatchingPacks("enabled", true), filterPacks("pack_id", processingPackIds));
        }
        if (!spotlightPackIds.isEmpty()) {
            this.dbCollection.update(directQueryByVersion(version), setFieldForMatchingSpotlightPacks("enabled", true), filterPacks("pack_id", spotlightPackIds));
        }
    }

    private DBObject directQueryByVersion(String version) {
        return new BasicDBObject("version", version);
    }

    private DBObject setFieldForMatchingPacks(String fieldName, Object value) {
        // With fieldName "enabled" this sets "packs.$[element].enabled" on the elements selected
        // by filterPacks.
        return new BasicDBObject("$set", new BasicDBObject("packs.$[element]." + fieldName, value));
    }

    private DBObject setFieldForMatchingSpotlightPacks(String fieldName, Object value) {
        return new BasicDBObject("$set", new BasicDBObject(SPOTLIGHT_PACKS_ELEMENT + fieldName, value));
    }

    private <T> DBCollectionUpdateOptions filterPacks(String fieldName, Set<T> values) {
        // Binds the identifier "element" to array entries whose field is in the set, e.g.
        // element.pack_id in {a, b}, so only those entries change.
        return new DBCollectionUpdateOptions().arrayFilters(ImmutableList.of(new BasicDBObject("element." + fieldName, new BasicDBObject("$in", values))));
    }

    @Override
    public void markPacksAsDisabled(String version, Set<String> processingPackIds, Set<String> spotlightPackIds) {
        if (!processingPackIds.isEmpty()) {
            this.dbCollection.update(directQueryByVersion(version), setFieldForMatchingPacks("enabled", false), filterPacks("pack_id", processingPackIds));
        }
        if (!spotlightPackIds.isEmpty()) {
            // Disabling a spotlight pack also nulls its content_pack_id, undoing what
            // setContentPackIdForSpotlightPack recorded.
            final DBObject updateFields = new BasicDBObject(SPOTLIGHT_PACKS_ELEMENT + "content_pack_id", null)
                    .append(SPOTLIGHT_PACKS_ELEMENT + "enabled", false);

            final DBObject spotlightPackUpdate = new BasicDBObject("$set", updateFields);

            this.dbCollection.update(directQueryByVersion(version), spotlightPackUpdate, filterPacks("pack_id", spotlightPackIds));
        }
    }

    @Override
    public void setContentPackIdForSpotlightPack(String version, String spotlightPackId, String contentPackId) {
        // A singleton set makes the array filter match only the spotlight pack with this pack_id.
        this.dbCollection.update(directQueryByVersion(version), setFieldForMatchingSpotlightPacks("content_pack_id", contentPackId), filterPacks("pack_id", Collections.singleton(spotlightPackId)));
    }

    @Override
    public void markIndexUpdateAsExecuted(String bundleVersion, String indexUpdateId) {
        // addToSet records each index update id once; marking the same id again leaves the array
        // unchanged.
        this.jacksonDBCollection.update(queryByVersion(bundleVersion), DBUpdate.addToSet("executed_index_updates", indexUpdateId));
    }

    @Override
    public long countBundlesByVersion(String version) {
        return this.jacksonDBCollection.getCount(queryByVersion(version));
    }

    @Override
    public long countTotalBundles() {
        return this.jacksonDBCollection.getCount();
    }
}
