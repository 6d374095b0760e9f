/*
 * Reads and writes assets in one Mongo collection and reports changes on the Guava event bus. The
 * name index is not unique, so save checks the case-insensitive name rule itself before it inserts
 * or replaces. The event-posting wrappers call save or delete and then post. The write helpers for
 * vulnerabilities and risk scores update single fields in place and post nothing. The static
 * queryFilter and findPaginated are shared with DBAssetHistoryService, which passes its own
 * collection.
 */
package org.zennoren.plugins.securityapp.asset.model;

import com.google.common.eventbus.EventBus;
import com.mongodb.DuplicateKeyException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcernResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOneModel;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Stores assets in "security_assets". Names are unique regardless of case: a save that would
 * clash fails with DuplicateKeyException. Saves and deletes that go through "...AndPostEvent"
 * announce the changed asset on the event bus, which keeps the in-memory asset view current.
 */
public class DBAssetService {
    public static final String COLLECTION_NAME = "security_assets";

    private final MongoCollection<AssetDto> collection;
    private final EventBus eventBus;

    @Inject
    public DBAssetService(MongoCollections mongoCollections, EventBus eventBus) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, AssetDto.class);
        this.eventBus = eventBus;
        // Plain, non-unique indexes for name lookups and priority filters; name uniqueness is
        // checked in save, not enforced here.
        collection.createIndex(new Document(AssetDto.FIELD_NAME, 1));
        collection.createIndex(new Document(AssetDto.FIELD_PRIORITY, 1));
    }

    /**
     * Posted after an asset was saved or deleted through the "...AndPostEvent" methods.
     */
    public record AssetChangedEvent(String assetId) {
    }

    /**
     * One vulnerability factor to set on one asset through bulkSetVulnerabilityFactors.
     */
    public record VulnerabilityFactorUpdate(String assetId, double vulnerabilityFactor) {
    }

    public PaginatedList<AssetDto> findPaginated(String query, int page, int perPage, Bson sort, Predicate<AssetDto> filter) {
        return findPaginated(collection, queryFilter(query, AssetDto.FIELD_NAME), sort, page, perPage, filter);
    }

    public Optional<AssetDto> get(String id) {
        // A malformed id returns empty without running a query.
        if (!ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(MongoUtils.idEq(id)).first());
    }

    public Optional<AssetDto> getWithName(String name) {
        // Matches regardless of case, so "Web01" also finds "web01"; if several documents match,
        // first returns one of them.
        return Optional.ofNullable(collection.find(nameFilter(name)).first());
    }

    /**
     * Inserts an asset without an id (dated now when it has no creation time) or replaces the
     * stored one.
     */
    public AssetDto save(AssetDto asset) {
        // For an update, the asset's own document is left out of the check, so saving id A as
        // "WEB" passes when the only match is A itself named "web".
        final Bson sameName = asset.id() == null ? nameFilter(asset.name())
                : Filters.and(nameFilter(asset.name()), Filters.ne("_id", new ObjectId(asset.id())));
        if (collection.countDocuments(sameName) > 0) {
            // Thrown before any write, so a clash leaves the collection unchanged.
            throw duplicateName(asset.name());
        }
        if (asset.id() == null) {
            // Keeps a creation time that was given; a missing one is set to the current UTC time.
            final AssetDto toInsert = asset.createdAt() != null ? asset
                    : asset.toBuilder().createdAt(DateTime.now(DateTimeZone.UTC)).build();
            final String id = MongoUtils.insertedIdAsString(collection.insertOne(toInsert));
            // The returned copy carries the id Mongo generated; the argument passed in still has
            // none.
            return toInsert.toBuilder().id(id).build();
        }
        // With upsert, an id that matches no document is still stored under that id. The document
        // is replaced whole, so any field the asset lacks is removed, including risk scores
        // written by updateRiskScore unless the asset carries them.
        collection.replaceOne(MongoUtils.idEq(asset.id()), asset, new ReplaceOptions().upsert(true));
        return asset;
    }

    public AssetDto saveAndPostEvent(AssetDto asset) {
        final AssetDto saved = save(asset);
        // Posted after the write, with the saved asset's id, which for an insert is the new one.
        eventBus.post(new AssetChangedEvent(saved.id()));
        return saved;
    }

    public void deleteAndPostEvent(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
        // Posted even when no document had that id.
        eventBus.post(new AssetChangedEvent(id));
    }

    public long deleteByImportedFrom(String importId) {
        final long deleted = collection.deleteMany(Filters.eq(AssetDto.FIELD_IMPORTED_FROM, importId)).getDeletedCount();
        // The event carries a null id because many assets may be affected, and it is posted even
        // when nothing was deleted.
        eventBus.post(new AssetChangedEvent(null));
        return deleted;
    }

    public Stream<AssetDto> streamAll() {
        return MongoUtils.stream(collection.find());
    }

    public Stream<AssetDto> streamWithCategory(String category) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_CATEGORY, category)));
    }

    public Stream<AssetDto> streamWithPriority(Integer priority) {
        return MongoUtils.stream(collection.find(Filters.eq(AssetDto.FIELD_PRIORITY, priority)));
    }

    /**
     * idField names the field to match, so the same call can select assets by _id or by any other
     * field that holds ObjectIds.
     */
    public Stream<AssetDto> streamAllByIdField(String idField, Set<ObjectId> ids) {
        return MongoUtils.stream(collection.find(Filters.in(idField, ids)));
    }

    public List<AssetDto> getAllByAssetField(String field, String value) {
        return collection.find(Filters.eq(field, value)).into(new ArrayList<>());
    }

    /**
     * Removes the scanner's vulnerabilities found in the given scans; returns the assets changed.
     */
    public long clearVulnerabilities(String scannerId, Set<String> scanIds) {
        // Pulls only this scanner's entries whose scan_id is in the set; an empty set matches no
        // entry and changes nothing.
        return pullVulnerabilities(scannerId, new Document("scanner_id", scannerId)
                .append("scan_id", new Document("$in", List.copyOf(scanIds))));
    }

    /**
     * Removes all of the scanner's vulnerabilities; returns the assets changed.
     */
    public long clearVulnerabilities(String scannerId) {
        return pullVulnerabilities(scannerId, new Document("scanner_id", scannerId));
    }

    private long pullVulnerabilities(String scannerId, Document condition) {
        // The outer filter limits the update to assets holding at least one entry from this
        // scanner. The result counts assets changed, not entries removed: one asset losing three
        // entries counts as 1.
        return collection.updateMany(Filters.eq(AssetDto.FIELD_VULNERABILITIES + ".scanner_id", scannerId),
                Updates.pull(AssetDto.FIELD_VULNERABILITIES, condition)).getModifiedCount();
    }

    public void bulkSetVulnerabilityFactors(Set<VulnerabilityFactorUpdate> updates) {
        // Returns early because the driver's bulkWrite does not accept an empty list of writes.
        if (updates.isEmpty()) {
            return;
        }
        // Builds one update per asset; an id that matches no asset changes nothing and creates
        // nothing, since no upsert is set.
        collection.bulkWrite(updates.stream()
                .map(u -> new UpdateOneModel<AssetDto>(MongoUtils.idEq(u.assetId()),
                        Updates.set(AssetDto.FIELD_VULNERABILITY_FACTOR, u.vulnerabilityFactor())))
                .toList());
    }

    /**
     * Stores the latest risk of the asset and raises its highest risk when this one is higher.
     */
    public void updateRiskScore(String id, double riskScore, double normalizedRiskScore) {
        // Runs as one update on one document: both current scores are overwritten, while $max
        // keeps the larger of the stored and new highest risk and sets it when absent. With a
        // stored highest of 80 and a new score of 50, risk_score becomes 50 and the highest stays
        // 80.
        collection.updateOne(MongoUtils.idEq(id), Updates.combine(
                Updates.set(AssetDto.FIELD_RISK_SCORE, riskScore),
                Updates.set(AssetDto.FIELD_NORMALIZED_RISK_SCORE, normalizedRiskScore),
                Updates.max(AssetDto.FIELD_HIGHEST_RISK_SCORE, riskScore)));
    }

    private static Bson nameFilter(String name) {
        // Anchors and quotes the name so it must equal the whole stored name literally, ignoring
        // case: "a.b" matches "A.B" but not "axb".
        return Filters.regex(AssetDto.FIELD_NAME, "^" + Pattern.quote(name) + "$", "i");
    }

    private static DuplicateKeyException duplicateName(String name) {
        // Builds a server-style error reply with code 11000, the duplicate-key code, so a name
        // clash raises the same exception type as a unique-index violation.
        final BsonDocument response = new BsonDocument("ok", new BsonInt32(0))
                .append("code", new BsonInt32(11000))
                .append("errmsg", new BsonString("duplicate asset name: " + name));
        return new DuplicateKeyException(response, new ServerAddress(), WriteConcernResult.acknowledged(0, false, null));
    }

    /**
     * The filter of a search query: "field:value" terms match the field exactly, other words match
     * the default field case-insensitively; all terms must match. A blank query matches all.
     */
    static Bson queryFilter(String query, String defaultField) {
        if (query == null || query.isBlank()) {
            return new Document();
        }
        final List<Bson> filters = new ArrayList<>();
        // Splits on runs of whitespace: "type:machine web" gives the terms "type:machine" and
        // "web".
        for (String term : query.trim().split("\\s+")) {
            final int colon = term.indexOf(':');
            // A colon counts only when there is text on both sides of it, so ":x" and "x:" are
            // searched as plain words.
            if (colon > 0 && colon < term.length() - 1) {
                // Splits at the first colon, so "a:b:c" compares field a with the string "b:c";
                // values are always compared as strings.
                filters.add(Filters.eq(term.substring(0, colon), term.substring(colon + 1)));
            } else {
                // The word is quoted, so it matches as a literal substring anywhere in the field,
                // ignoring case.
                filters.add(Filters.regex(defaultField, Pattern.quote(term), "i"));
            }
        }
        return Filters.and(filters);
    }

    /**
     * One page of the documents matching the filter and the predicate, in sort order. The total
     * counts the matches, the grand total every document.
     */
    public static <T> PaginatedList<T> findPaginated(MongoCollection<T> collection, Bson filter, Bson sort,
                                               int page, int perPage, Predicate<T> predicate) {
        final List<T> matches;
        // Reads every match and applies the predicate in memory before paging, because the
        // predicate cannot run inside the query; the cost grows with the number of matches, not
        // with the page size.
        try (Stream<T> stream = MongoUtils.stream(collection.find(filter).sort(sort))) {
            matches = stream.filter(predicate == null ? t -> true : predicate).toList();
        }
        // Pages count from 1, and a page of 0 or below is treated as 1. With perPage 10, page 3
        // and 25 matches, from is 20 and to is 25; a page past the end gives from and to equal to
        // the size, an empty page. A perPage of 0 or less returns every match.
        final int from = perPage > 0 ? Math.min(Math.max(page - 1, 0) * perPage, matches.size()) : 0;
        final int to = perPage > 0 ? Math.min(from + perPage, matches.size()) : matches.size();
        // Copies the sublist so the returned page does not keep a view onto the full list of
        // matches.
        return new PaginatedList<>(new ArrayList<>(matches.subList(from, to)), matches.size(), page, perPage,
                collection.countDocuments());
    }
}
