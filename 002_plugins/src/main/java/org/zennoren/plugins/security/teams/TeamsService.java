package org.zennoren.plugins.security.teams;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.Updates;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.graylog2.database.MongoCollections;

/**
 * Keeps teams in the "teams" collection. Teams synced from a remote directory are found by their
 * auth service backend and remote group ID.
 */
@Singleton
public class TeamsService {
    public static final String COLLECTION_NAME = "teams";

    private final MongoCollection<TeamDTO> collection;

    @Inject
    public TeamsService(MongoCollections mongoCollections) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, TeamDTO.class);
        collection.createIndex(Indexes.ascending(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, TeamDTO.FIELD_REMOTE_ID));
    }

    /**
     * Returns the team with the given ID; empty for an unknown or malformed ID.
     */
    public Optional<TeamDTO> get(String id) {
        if (id == null || !ObjectId.isValid(id)) {
            return Optional.empty();
        }
        return Optional.ofNullable(collection.find(Filters.eq("_id", new ObjectId(id))).first());
    }

    public List<TeamDTO> findAll() {
        return collection.find().into(new ArrayList<>());
    }

    /**
     * Creates the team of a remote group, or updates its name and description; members stay.
     */
    public TeamDTO syncRemoteGroup(String authServiceBackendId, RemoteGroup group) {
        return collection.findOneAndUpdate(
                syncedTeam(authServiceBackendId, group.id()),
                Updates.combine(
                        Updates.set(TeamDTO.FIELD_NAME, group.name()),
                        Updates.set(TeamDTO.FIELD_DESCRIPTION, group.description()),
                        Updates.setOnInsert(TeamDTO.FIELD_USERS, List.of())),
                new FindOneAndUpdateOptions().upsert(true).returnDocument(ReturnDocument.AFTER));
    }

    /**
     * Makes the user a member of exactly those teams synced from the auth service backend whose
     * remote IDs are given. Teams not synced from that backend are left alone.
     */
    public void setSyncedTeamsForUser(String authServiceBackendId, String userId, Set<String> remoteIds) {
        collection.updateMany(Filters.and(
                        Filters.eq(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId),
                        Filters.in(TeamDTO.FIELD_REMOTE_ID, remoteIds)),
                Updates.addToSet(TeamDTO.FIELD_USERS, userId));
        collection.updateMany(Filters.and(
                        Filters.eq(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId),
                        Filters.nin(TeamDTO.FIELD_REMOTE_ID, remoteIds)),
                Updates.pull(TeamDTO.FIELD_USERS, userId));
    }

    private static Bson syncedTeam(String authServiceBackendId, String remoteId) {
        return Filters.and(
                Filters.eq(TeamDTO.FIELD_AUTH_SERVICE_BACKEND_ID, authServiceBackendId),
                Filters.eq(TeamDTO.FIELD_REMOTE_ID, remoteId));
    }
}
