package org.zennoren.plugins.security.teams.sync;

import jakarta.annotation.Nullable;

import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * A team-sync backend, created for one stored team-sync config and the auth service backend it
 * belongs to. Instances hold remote clients, so callers close them after use.
 */
public interface TeamSyncBackend extends AutoCloseable {
    /**
     * Creates backends of one type; the factories are bound in a map keyed by the config type.
     */
    interface Factory<T extends TeamSyncBackend> {
        T create(TeamSyncBackendDTO teamSyncBackendDto, AuthServiceBackendDTO authServiceBackendDto);
    }

    /**
     * Syncs the remote groups to teams and makes the user a member of the teams of its groups.
     */
    void syncForUser(UserDetails userDetails);

    /**
     * Checks that the remote groups can be read with this backend's config.
     */
    TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto,
                                   @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto);

    /**
     * Returns the config to store for an update of this backend's config.
     */
    TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend);
}
