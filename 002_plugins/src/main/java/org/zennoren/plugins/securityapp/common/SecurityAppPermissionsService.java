package org.zennoren.plugins.securityapp.common;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.authz.permission.WildcardPermission;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.UserService;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.common.model.SimpleUserDto;

/**
 * The users and teams a user may see when assigning security app objects. An admin sees every
 * user and team; anyone else sees the teams they belong to, and themselves and the members of
 * those teams.
 */
public class SecurityAppPermissionsService {
    private final UserService userService;
    private final TeamsService teamsService;

    @Inject
    public SecurityAppPermissionsService(UserService userService, TeamsService teamsService) {
        this.userService = userService;
        this.teamsService = teamsService;
    }

    /**
     * The users visible to the given user that hold the permission.
     */
    public Set<SimpleUserDto> getVisibleUsers(String permission, User user) {
        final Set<String> teamMembers = getVisibleTeams(user).stream()
                .flatMap(team -> team.users().stream())
                .collect(Collectors.toSet());
        return userService.loadAll().stream()
                .filter(candidate -> user.isLocalAdmin() || candidate.getId().equals(user.getId()) || teamMembers.contains(candidate.getId()))
                .filter(candidate -> isPermitted(candidate, permission))
                .map(candidate -> new SimpleUserDto(candidate.getId(), candidate.getName(), candidate.getFullName()))
                .collect(Collectors.toSet());
    }

    public Set<TeamDTO> getVisibleTeams(User user) {
        return teamsService.findAll().stream()
                .filter(team -> user.isLocalAdmin() || team.users().contains(user.getId()))
                .collect(Collectors.toSet());
    }

    private static boolean isPermitted(User user, String permission) {
        final WildcardPermission wanted = new WildcardPermission(permission);
        return user.isLocalAdmin() || user.getPermissions().stream().anyMatch(held -> new WildcardPermission(held).implies(wanted));
    }
}
