package org.zennoren.plugins.security.teams.sync.backend;

import java.util.Set;
import java.util.stream.Collectors;

import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.UserDetails;

/**
 * Base of the team-sync backends: keeps one team per remote group of the auth service backend and
 * the user's membership in those teams. Implementations only read the remote groups.
 */
public abstract class AbstractTeamSyncBackend implements TeamSyncBackend {
    protected final AuthServiceBackendDTO authServiceBackendDTO;
    protected final TeamSyncBackendDTO teamSyncBackendDto;
    protected final TeamsService teamsService;

    protected AbstractTeamSyncBackend(AuthServiceBackendDTO authServiceBackendDTO,
                                      TeamSyncBackendDTO teamSyncBackendDto,
                                      TeamsService teamsService) {
        this.authServiceBackendDTO = authServiceBackendDTO;
        this.teamSyncBackendDto = teamSyncBackendDto;
        this.teamsService = teamsService;
    }

    /**
     * Reads all groups of the remote directory.
     */
    protected abstract Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception;

    /**
     * Creates a team for each remote group that has none yet and updates the name and
     * description of the others.
     */
    protected void syncGroups() throws Exception {
        for (RemoteGroup group : fetchRemoteGroups()) {
            teamsService.syncRemoteGroup(authServiceBackendDTO.id(), group);
        }
    }

    /**
     * Makes the user a member of the synced teams of the given groups and removes it from the
     * other teams synced from this auth service backend.
     */
    protected void syncGroupsForUser(UserDetails userDetails, Set<? extends RemoteGroup> groups) {
        final String userId = userDetails.databaseId()
                .orElseThrow(() -> new IllegalArgumentException("User <" + userDetails.username() + "> has no database ID"));
        final Set<String> remoteIds = groups.stream().map(RemoteGroup::id).collect(Collectors.toSet());

        teamsService.setSyncedTeamsForUser(authServiceBackendDTO.id(), userId, remoteIds);
    }
}
