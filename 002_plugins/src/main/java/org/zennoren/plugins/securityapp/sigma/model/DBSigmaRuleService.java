package org.zennoren.plugins.securityapp.sigma.model;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Stream;

import org.zennoren.plugins.securityapp.sigma.SigmaRule;
import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;

/**
 * Stores the Sigma rules in "sigma_rules".
 */
public class DBSigmaRuleService {
    public static final String COLLECTION_NAME = "sigma_rules";

    private final MongoCollection<SigmaRuleDto> collection;

    @Inject
    public DBSigmaRuleService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, SigmaRuleDto.class);
    }

    /**
     * Inserts a rule without an id, or replaces the stored one.
     */
    public SigmaRuleDto save(SigmaRuleDto rule) {
        if (rule.id() == null) {
            return rule.toBuilder().id(MongoUtils.insertedIdAsString(collection.insertOne(rule))).build();
        }
        collection.replaceOne(MongoUtils.idEq(rule.id()), rule, new ReplaceOptions().upsert(true));
        return rule;
    }

    /**
     * The rules carrying at least one of the tags.
     */
    public Stream<SigmaRuleDto> streamWithTags(Set<String> tags) {
        return MongoUtils.stream(collection.find(
                Filters.in(SigmaRuleDto.FIELD_PARSED_RULE + "." + SigmaRule.FIELD_TAGS, tags)));
    }
}
