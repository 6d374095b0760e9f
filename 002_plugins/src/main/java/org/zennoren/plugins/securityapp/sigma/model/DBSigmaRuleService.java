package org.zennoren.plugins.securityapp.sigma.model;

import com.mongodb.DuplicateKeyException;
import com.mongodb.ErrorCategory;
import com.mongodb.MongoWriteException;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcernResult;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.joda.time.DateTimeZone;
import org.zennoren.plugins.securityapp.sigma.SigmaRule;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.PaginatedList;
import org.graylog2.database.utils.MongoUtils;

/**
 * Stores the Sigma rules in "sigma_rules". The id of a parsed rule is unique among the stored rules.
 */
public class DBSigmaRuleService {
    public static final String COLLECTION_NAME = "sigma_rules";

    private final MongoCollection<SigmaRuleDto> collection;
    private final MongoUtils<SigmaRuleDto> utils;

    @Inject
    public DBSigmaRuleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SigmaRuleDto.class);
        this.utils = mongoCollections.utils(collection);
        collection.createIndex(Indexes.ascending(SigmaRuleDto.FIELD_PARSED_RULE + "." + SigmaRule.FIELD_ID),
                new IndexOptions().unique(true).sparse(true));
    }

    /**
     * Inserts a rule without an id, or replaces the stored one. A rule whose parsed id another
     * stored rule has gives a DuplicateKeyException.
     */
    public SigmaRuleDto save(SigmaRuleDto rule) {
        try {
            if (rule.id() == null) {
                return rule.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(rule))).build();
            }
            collection.replaceOne(MongoUtils.idEq(rule.id()), rule, new ReplaceOptions().upsert(true));
            return rule;
        } catch (MongoWriteException e) {
            if (e.getError().getCategory() != ErrorCategory.DUPLICATE_KEY) {
                throw e;
            }
            final BsonDocument response = new BsonDocument("ok", new BsonInt32(0))
                    .append("code", new BsonInt32(e.getCode()))
                    .append("errmsg", new BsonString(e.getError().getMessage()));
            throw new DuplicateKeyException(response, new ServerAddress(), WriteConcernResult.acknowledged(0, false, null));
        }
    }

    public Optional<SigmaRuleDto> get(String id) {
        return utils.getById(id);
    }

    public void delete(String id) {
        collection.deleteOne(MongoUtils.idEq(id));
    }

    public void setEventDefinitionId(String id, String eventDefinitionId) {
        collection.updateOne(MongoUtils.idEq(id), Updates.set(SigmaRuleDto.FIELD_EVENT_DEFINITION_ID, eventDefinitionId));
    }

    public List<SigmaRuleDto> getWithStream(String streamId) {
        try (Stream<SigmaRuleDto> rules = stream(Filters.eq(SigmaRuleDto.FIELD_STREAMS, streamId))) {
            return rules.toList();
        }
    }

    public void removeStreamFromAll(String streamId) {
        collection.updateMany(Filters.eq(SigmaRuleDto.FIELD_STREAMS, streamId), Updates.pull(SigmaRuleDto.FIELD_STREAMS, streamId));
    }

    /**
     * The rules with these ids; ids that are no database ids match nothing.
     */
    public Stream<SigmaRuleDto> streamByIds(Set<String> ids) {
        return stream(MongoUtils.stringIdsIn(ids.stream().filter(ObjectId::isValid).toList()));
    }

    /**
     * The rules matching the filter; the caller closes the stream.
     */
    public Stream<SigmaRuleDto> stream(Bson filter) {
        return MongoUtils.stream(collection.find(filter));
    }

    /**
     * A page (counted from 1) of the rules whose title or description holds the query, ignoring
     * case (all rules for a blank query), in the given order, and accepted by the filter. The
     * total counts the matching rules, the grand total all stored rules.
     */
    public PaginatedList<SigmaRuleDto> allFiltered(String query, DateTimeZone queryTimeZone, int page, int perPage,
                                                   Bson sort, Predicate<SigmaRuleDto> filter) {
        final Bson queryFilter = query == null || query.isBlank() ? Filters.empty() : Filters.or(
                Filters.regex(SigmaRuleDto.FIELD_PARSED_RULE + "." + SigmaRule.FIELD_TITLE, Pattern.quote(query.trim()), "i"),
                Filters.regex(SigmaRuleDto.FIELD_PARSED_RULE + "." + SigmaRule.FIELD_DESCRIPTION, Pattern.quote(query.trim()), "i"));
        final List<SigmaRuleDto> matching;
        try (Stream<SigmaRuleDto> rules = MongoUtils.stream(collection.find(queryFilter).sort(sort))) {
            matching = rules.filter(filter).toList();
        }
        final int from = Math.min(matching.size(), Math.max(0, (page - 1) * perPage));
        final List<SigmaRuleDto> pageItems = matching.subList(from, Math.min(matching.size(), from + perPage));
        return new PaginatedList<>(pageItems, matching.size(), page, perPage, collection.countDocuments());
    }

    /**
     * The rules carrying at least one of the tags.
     */
    public Stream<SigmaRuleDto> streamWithTags(Set<String> tags) {
        return MongoUtils.stream(collection.find(
                Filters.in(SigmaRuleDto.FIELD_PARSED_RULE + "." + SigmaRule.FIELD_TAGS, tags)));
    }
}
