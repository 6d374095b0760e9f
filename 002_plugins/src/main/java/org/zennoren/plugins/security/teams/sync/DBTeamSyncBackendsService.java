package org.zennoren.plugins.security.teams.sync;

import com.google.common.base.Preconditions;
import com.mongodb.BasicDBObject;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.graylog2.bindings.providers.MongoJackObjectMapperProvider;
import org.graylog2.database.MongoConnection;
import org.graylog2.database.PaginatedDbService;
import org.mongojack.DBQuery;

/**
 * Persists team-sync backend configs in "team_sync_backend_configs", with at most one config per
 * auth service backend.
 */
public class DBTeamSyncBackendsService extends PaginatedDbService<TeamSyncBackendDTO> {

    private final DBAuthServiceBackendService authBackendService;
    private final Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories;

    @Inject
    public DBTeamSyncBackendsService(MongoConnection mongoConnection,
                                     MongoJackObjectMapperProvider mapper,
                                     DBAuthServiceBackendService authServiceBackendService,
                                     Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> teamSyncBackendFactories) {
        super(mongoConnection, mapper, TeamSyncBackendDTO.class, "team_sync_backend_configs");

        // The unique index rejects a second config for the same auth service backend, which lets
        // getForAuthService read a single document with findOne.
        db.createIndex(new BasicDBObject("auth_service_backend_id", 1), new BasicDBObject("unique", true));

        this.teamSyncBackendFactories = teamSyncBackendFactories;
        this.authBackendService = authServiceBackendService;
    }

    @Override
    public TeamSyncBackendDTO save(TeamSyncBackendDTO teamSyncBackendDTO) {
        // Every save first goes through prepareUpdate, so an update can be rewritten by the
        // backend implementation before it is stored.
        return super.save(prepareUpdate(teamSyncBackendDTO));
    }

    /**
     * Returns an Optional of the team-sync backend configured for the provided AuthServiceBackendDTO, if it exists.
     *
     * @param authServiceBackend the related auth service backend.
     * @return the team sync backend DTO.
     */
    public Optional<TeamSyncBackendDTO> getForAuthService(AuthServiceBackendDTO authServiceBackend) {
        return Optional.ofNullable(db.findOne(getQuery(authServiceBackend)));
    }

    /**
     * Removes the team sync configuration for the specified auth service backend.
     *
     * @param authServiceBackend the auth service backend whose associated backend we will delete.
     * @return true if successfully removed, false if no team sync backend configured for that auth service backend.
     */
    public boolean deleteForAuthService(AuthServiceBackendDTO authServiceBackend) {
        // getN() is the number of removed documents; zero means no config existed for that
        // backend.
        return db.remove(getQuery(authServiceBackend)).getN() > 0;
    }

    /**
     * Removes the team sync configuration for the specified auth service backend ID.
     *
     * @param authServiceId the auth service backend ID that is related to the backend we will delete.
     * @return true if successfully removed, false if no team sync backend configured for that auth service backend ID.
     */
    public boolean deleteByAuthServiceBackendId(String authServiceId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(authServiceId), "authServiceId cannot be blank");

        return db.remove(DBQuery.is("auth_service_backend_id", authServiceId)).getN() > 0;
    }

    /**
     * A blank ID throws IllegalArgumentException instead of running a query on an empty key.
     */
    private DBQuery.Query getQuery(AuthServiceBackendDTO authServiceBackend) {
        Preconditions.checkArgument(!StringUtils.isBlank(authServiceBackend.id()),
                "authServiceBackend ID cannot be blank");
        return DBQuery.is("auth_service_backend_id", authServiceBackend.id());
    }

    private TeamSyncBackendDTO prepareUpdate(TeamSyncBackendDTO newBackend) {
        // Without an ID the DTO is an insert, so there is no stored config to merge with.
        if (newBackend.id() == null) {
            // This is a new backend, no need to interact with a backend instance
            return newBackend;
        }

        // Both lookups throw IllegalArgumentException when the referenced record is gone, so
        // nothing is saved for a stale update.
        final AuthServiceBackendDTO existingAuthServiceBackend = authBackendService.get(newBackend.authServiceBackendId())
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find auth service backend <" + newBackend.authServiceBackendId() + ">"));

        final TeamSyncBackendDTO existingTeamSyncBackend = get(newBackend.id())
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find team sync backend <" + newBackend.id() + ">"));

        // The factory is chosen by the type of the stored config, not the incoming one. An unknown
        // type throws IllegalArgumentException.
        return Optional.ofNullable(teamSyncBackendFactories.get(existingTeamSyncBackend.config().type()))
                .map(factory -> factory.create(existingTeamSyncBackend, existingAuthServiceBackend))
                .map(backend -> {
                    // try-with-resources closes the backend even when prepareConfigUpdate throws.
                    // Any exception, including one from close(), is rethrown wrapped in a
                    // RuntimeException.
                    try (backend) {
                        // give the backend a chance to modify the config
                        return backend.prepareConfigUpdate(newBackend);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                })
                .orElseThrow(() -> new IllegalArgumentException("Couldn't find backend implementation for type <" + existingTeamSyncBackend.config().type() + ">"));
    }
}
