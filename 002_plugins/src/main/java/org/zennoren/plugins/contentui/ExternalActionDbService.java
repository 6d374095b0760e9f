package org.zennoren.plugins.contentui;

import com.mongodb.BasicDBObject;
import com.mongodb.client.model.Sorts;

import jakarta.inject.Inject;

import java.util.List;

import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.graylog2.database.PaginatedList;

/**
 * Stores the external actions in "external_actions". The unique index on action_id makes saving a
 * second action with a taken action id fail with a DuplicateKeyException.
 */
public class ExternalActionDbService extends PaginatedDbService<ExternalAction> {
    public static final String COLLECTION_NAME = "external_actions";

    @Inject
    public ExternalActionDbService(MongoConnection mongoConnection, MongoJackObjectMapperProvider mapper) {
        super(mongoConnection, mapper, ExternalAction.class, COLLECTION_NAME);
        db.createIndex(new BasicDBObject(ExternalAction.FIELD_ACTION_ID, 1), new BasicDBObject("unique", true));
    }

    /**
     * Page {@code page} (counted from 1) of all actions in ascending order of the sort field.
     */
    public PaginatedList<ExternalAction> findAll(int page, int perPage, String sortField) {
        final List<ExternalAction> actions = db.find()
                .sort(Sorts.ascending(sortField))
                .skip(Math.max(0, page - 1) * perPage)
                .limit(perPage)
                .toArray();
        return new PaginatedList<>(actions, (int) db.getCount(), page, perPage);
    }

    public int delete(ExternalAction action) {
        return delete(action.id());
    }
}
