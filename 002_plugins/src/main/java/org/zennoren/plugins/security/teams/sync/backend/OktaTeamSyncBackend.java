/*
 * Connects a team-sync configuration to the Okta API. The constructor builds an API client from
 * the auth service backend's base URL and the team-sync config's API token, and close releases
 * that client. syncForUser looks up the user, runs the inherited syncGroups over all remote
 * groups, and then passes the user's own groups to syncGroupsForUser. test lists groups with stats
 * and reports either the count or a failure. prepareConfigUpdate resolves token placeholder values
 * against the stored config before a save. Instances come from the assisted Factory, which takes
 * both DTOs from the caller.
 */
package org.zennoren.plugins.security.teams.sync.backend;

import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;
import com.okta.sdk.resource.model.User;
import com.unboundid.util.Base64;

import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.RemoteGroup;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackend;
import org.zennoren.plugins.security.teams.sync.TeamSyncBackendDTO;
import org.zennoren.plugins.security.teams.sync.okta.OktaGroup;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaTeamSyncBackend extends AbstractTeamSyncBackend {
    private static final Logger LOG = LoggerFactory.getLogger(OktaTeamSyncBackend.class);

    /**
     * Assisted-injection factory. The two DTOs are passed by the caller, while TeamsService and
     * the client factory are injected.
     */
    public interface Factory extends TeamSyncBackend.Factory<OktaTeamSyncBackend> {
        @Override
        OktaTeamSyncBackend create(TeamSyncBackendDTO teamSyncBackendDto,
                                   AuthServiceBackendDTO authServiceBackendDto);
    }

    private final OktaAPIClient oktaClient;

    @Inject
    public OktaTeamSyncBackend(@Assisted TeamSyncBackendDTO teamSyncBackendDto,
                               @Assisted AuthServiceBackendDTO authServiceBackendDto,
                               TeamsService teamsService,
                               OktaAPIClient.Factory oktaClientFactory) {
        // The superclass takes the auth service DTO first and the team-sync DTO second, which is
        // the reverse of this constructor's parameter order.
        super(authServiceBackendDto, teamSyncBackendDto, teamsService);

        // The client is created eagerly. Constructing this backend with a non-Okta config
        // therefore fails at once with IllegalArgumentException instead of on first use.
        this.oktaClient = createClient(oktaClientFactory);
    }

    /**
     * Both configs must be the Okta types. The auth config is checked first, so if both are wrong
     * only the auth-service message is reported.
     */
    private OktaAPIClient createClient(OktaAPIClient.Factory apiClientFactory) {
        if (authServiceBackendDTO.config() instanceof OktaAuthServiceBackendConfig authServiceBackendConfig) {
            final var baseUrl = authServiceBackendConfig.oktaBaseUrl();

            if (teamSyncBackendDto.config() instanceof OktaTeamSyncBackendConfig oktaBackendConfig) {
                final var token = oktaBackendConfig.oktaApiToken();
                return apiClientFactory.create(baseUrl, token);
            } else {
                throw new IllegalArgumentException("Unsupported team sync backend configuration type: " + teamSyncBackendDto.config());
            }
        } else {
            throw new IllegalArgumentException("Unsupported auth service backend configuration type: " + authServiceBackendDTO.config());
        }
    }

    @Override
    public void close() throws Exception {
        // This is the only cleanup. DBTeamSyncBackendsService.prepareUpdate opens the backend in
        // try-with-resources, so the client is closed right after prepareConfigUpdate runs.
        oktaClient.close();
    }

    @Override
    public void syncForUser(UserDetails userDetails) {
        // Every failure is rethrown wrapped in RuntimeException, including the ProvisionException
        // for an unknown user and the ParseException from bad base64.
        try {
            final User user = fetchUser(userDetails);
            LOG.debug("Found user for unique ID <{}>: {}", userDetails.base64AuthServiceUid(), user);

            // Make sure we sync *all* groups
            syncGroups();

            // Collecting into a set merges groups that OktaGroup treats as equal. The count logged
            // below is the size after that merge.
            final Set<OktaGroup> groupsForUser = fetchGroupsForUser(userDetails).collect(Collectors.toSet());

            LOG.debug("Found {} groups", groupsForUser.size());

            syncGroupsForUser(userDetails, groupsForUser);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private User fetchUser(UserDetails userDetails) throws ParseException, ProvisionException {
        // The stored UID is base64 of the Okta user ID. For example, "YWJj" decodes to "abc",
        // which is then looked up; if no user is found, a ProvisionException names that ID.
        final var userId = new String(Base64.decode(userDetails.base64AuthServiceUid()), StandardCharsets.UTF_8);
        return oktaClient.getUser(userId).orElseThrow(() -> new ProvisionException(StringUtils.f("Couldn't find user <%s> in Okta", userId)));
    }

    private Stream<OktaGroup> fetchGroupsForUser(UserDetails userDetails) throws ParseException {
        // This decodes the UID again the same way fetchUser does, rather than reusing the fetched
        // user.
        return oktaClient.listUserGroups(new String(Base64.decode(userDetails.base64AuthServiceUid()), StandardCharsets.UTF_8)).map(OktaGroup::new);
    }

    private Stream<OktaGroup> listGroups(boolean includeStats) throws Exception {
        // includeStats is passed straight through. The sync path passes false and test passes
        // true.
        return oktaClient.listGroups(1000, includeStats).map(OktaGroup::new);
    }

    @Override
    protected Set<? extends RemoteGroup> fetchRemoteGroups() throws Exception {
        // Group stats are not requested when fetching groups for syncing.
        return listGroups(false).collect(Collectors.toSet());
    }

    @Override
    public TeamSyncBackendTestResult test(@Nullable TeamSyncBackendDTO existingTeamSyncBackendDto, @Nullable AuthServiceBackendDTO existingAuthServiceBackendDto) {
        try {
            // Stats are requested only here. Each group is turned into a per-group test result,
            // and their count goes into the success message.
            final List<TeamSyncBackendTestGroupResult> groupResults = listGroups(true).map(OktaGroup::toGroupTestResponse).toList();

            return TeamSyncBackendTestResult.createSuccess("Found " + groupResults.size() + " group(s)", ImmutableMap.of(
                    "groups", groupResults
            ));
        } catch (Exception e) {
            // Any exception becomes a failure result carrying only its message, so this method
            // itself does not throw.
            return TeamSyncBackendTestResult.createFailure("Couldn't test team-sync backend to retrieve groups", Collections.singletonList(e.getMessage()));
        }
    }

    @Override
    public TeamSyncBackendDTO prepareConfigUpdate(TeamSyncBackendDTO newBackend) {
        // This cast throws ClassCastException if the new config is not an Okta team-sync config.
        OktaTeamSyncBackendConfig newConfig = (OktaTeamSyncBackendConfig) newBackend.config();

        // A delete placeholder stores the token as unset. A keep placeholder copies the encrypted
        // token from this backend's stored DTO, which prepareUpdate loaded from the database. Any
        // other value is saved as given. For example, a form submitted without changing the token
        // keeps the old encrypted token.
        if (newConfig.oktaApiToken().isDeleteValue()) {
            return newBackend.toBuilder()
                    .config(newConfig.toBuilder()
                            .oktaApiToken(EncryptedValue.createUnset())
                            .build()
                    ).build();
        } else if (newConfig.oktaApiToken().isKeepValue()) {
            OktaTeamSyncBackendConfig existingConfig = (OktaTeamSyncBackendConfig) teamSyncBackendDto.config();

            return newBackend.toBuilder().config(newConfig.toBuilder()
                    .oktaApiToken(existingConfig.oktaApiToken())
                    .build()).build();
        }

        return newBackend;
    }
}
