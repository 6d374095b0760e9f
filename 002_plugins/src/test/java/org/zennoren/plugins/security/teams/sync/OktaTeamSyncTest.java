package org.zennoren.plugins.security.teams.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.MongoException;
import com.okta.sdk.resource.model.Group;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.zennoren.plugins.security.authservice.backend.OktaAuthServiceBackendConfig;
import org.zennoren.plugins.security.okta.OktaAPIClient;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.security.teams.sync.backend.OktaTeamSyncBackendConfig;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestGroupResult;
import org.zennoren.plugins.security.teams.sync.test.TeamSyncBackendTestResult;
import org.zennoren.security.authservice.AuthServiceBackendDTO;
import org.zennoren.security.authservice.DBAuthServiceBackendService;
import org.zennoren.security.authservice.ProvisionException;
import org.zennoren.security.authservice.UserDetails;
import org.zennoren.stubs.host.HostStart;
import org.zennoren.stubs.okta.OktaStandIn;

class OktaTeamSyncTest {
    private static final String TOKEN = "okta-api-token";

    private static OktaStandIn okta;
    private static HostStart host;
    private static DBTeamSyncBackendsService configs;
    private static DBAuthServiceBackendService authBackends;
    private static EncryptedValueService encryption;
    private static TeamsService teams;
    private static Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>> factories;

    @BeforeAll
    static void start() throws Exception {
        // Fixture: u1 is in g1 and g2, u2 only in g3, and g2 has no description, so g1 ends up
        // with exactly one member.
        okta = OktaStandIn.start(TOKEN)
                .addGroup("g1", "Admins", "Administrators")
                .addGroup("g2", "Analysts", null)
                .addGroup("g3", "Others", "Everyone else")
                .addUser("u1", "jane@example.org", "g1", "g2")
                .addUser("u2", "john@example.org", "g3");
        final Properties settings = new Properties();
        settings.setProperty("password_secret", "a-password-secret-for-tests");
        host = HostStart.start(settings);
        configs = host.injector().getInstance(DBTeamSyncBackendsService.class);
        authBackends = host.injector().getInstance(DBAuthServiceBackendService.class);
        encryption = host.injector().getInstance(EncryptedValueService.class);
        teams = host.injector().getInstance(TeamsService.class);
        // The factory map is read through a TypeLiteral because its wildcard value type cannot be
        // expressed as a plain class key.
        factories = host.injector().getInstance(Key.get(new TypeLiteral<Map<String, TeamSyncBackend.Factory<? extends TeamSyncBackend>>>() {}));
    }

    @AfterAll
    static void stop() {
        host.close();
        okta.close();
    }

    private static AuthServiceBackendDTO oktaAuthBackend() {
        return authBackends.save(AuthServiceBackendDTO.create("Okta",
                OktaAuthServiceBackendConfig.builder().oktaBaseUrl(okta.baseUrl()).build()));
    }

    /**
     * Builds an unsaved config with no id, so saving it inserts a new record unless the caller
     * sets the id through toBuilder, as the update test does.
     */
    private static TeamSyncBackendDTO teamSyncConfig(AuthServiceBackendDTO authBackend, EncryptedValue token) {
        return TeamSyncBackendDTO.builder()
                .authServiceBackendId(authBackend.id())
                .config(OktaTeamSyncBackendConfig.builder().oktaApiToken(token).build())
                .build();
    }

    /**
     * Picks the factory by the config's type string; Map.get returns null for an unregistered
     * type, which would fail here with a NullPointerException.
     */
    private static TeamSyncBackend backend(TeamSyncBackendDTO config, AuthServiceBackendDTO authBackend) {
        return factories.get(config.config().type()).create(config, authBackend);
    }

    /**
     * The second argument is the Base64 of the Okta id, for example "u1" encodes to "dTE=", and
     * the third is the database user id.
     */
    private static UserDetails user(String oktaId, String databaseId) {
        return UserDetails.create(oktaId, Base64.getEncoder().encodeToString(oktaId.getBytes(StandardCharsets.UTF_8)), databaseId);
    }

    /**
     * Returns the decrypted token of an Okta config, which is null once the stored token has been
     * deleted.
     */
    private static String token(TeamSyncBackendDTO config) {
        return encryption.decrypt(((OktaTeamSyncBackendConfig) config.config()).oktaApiToken());
    }

    private static Stream<TeamDTO> synced(AuthServiceBackendDTO authBackend) {
        // Teams left over from other tests stay in the shared database, so only those whose
        // authServiceBackendId matches are kept.
        return teams.findAll().stream().filter(team -> authBackend.id().equals(team.authServiceBackendId()));
    }

    @Test
    void keepsOneConfigPerAuthServiceBackend() {
        final AuthServiceBackendDTO authBackend = oktaAuthBackend();
        final TeamSyncBackendDTO saved = configs.save(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)));

        assertEquals(saved, configs.getForAuthService(authBackend).orElseThrow());
        assertEquals(TOKEN, token(saved));
        // A second config for the same auth backend is refused by the store with a MongoException,
        // so there is at most one config per auth backend.
        assertThrows(MongoException.class, () -> configs.save(teamSyncConfig(authBackend, encryption.encrypt("other"))));

        // A delete returns true only when it removed a config, so repeating it returns false.
        assertTrue(configs.deleteForAuthService(authBackend));
        assertFalse(configs.deleteForAuthService(authBackend));
        assertTrue(configs.getForAuthService(authBackend).isEmpty());

        // The config is saved again so that deletion by the raw backend id can be checked the same
        // way.
        configs.save(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)));
        assertTrue(configs.deleteByAuthServiceBackendId(authBackend.id()));
        assertFalse(configs.deleteByAuthServiceBackendId(authBackend.id()));
    }

    @Test
    void updateKeepsOrDeletesTheStoredToken() {
        final AuthServiceBackendDTO authBackend = oktaAuthBackend();
        final TeamSyncBackendDTO saved = configs.save(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)));

        // A keep-value token, saved under the existing id, leaves the stored token unchanged.
        configs.save(teamSyncConfig(authBackend, EncryptedValue.createWithKeepValue()).toBuilder().id(saved.id()).build());
        assertEquals(TOKEN, token(configs.getForAuthService(authBackend).orElseThrow()));

        // A delete-value token clears the stored token: isSet is false and decrypting gives null.
        configs.save(teamSyncConfig(authBackend, EncryptedValue.createWithDeleteValue()).toBuilder().id(saved.id()).build());
        final TeamSyncBackendDTO deleted = configs.getForAuthService(authBackend).orElseThrow();
        assertFalse(((OktaTeamSyncBackendConfig) deleted.config()).oktaApiToken().isSet());
        assertNull(token(deleted));

        // A newly encrypted value under the same id replaces the token again.
        configs.save(teamSyncConfig(authBackend, encryption.encrypt("new-token")).toBuilder().id(saved.id()).build());
        assertEquals("new-token", token(configs.getForAuthService(authBackend).orElseThrow()));
    }

    @Test
    void syncsTheUsersTeamsFromOkta() throws Exception {
        final AuthServiceBackendDTO authBackend = oktaAuthBackend();
        final TeamSyncBackendDTO config = configs.save(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)));
        // A random ObjectId hex string stands for the database user whose memberships the sync
        // records.
        final String userId = new ObjectId().toHexString();

        try (TeamSyncBackend backend = backend(config, authBackend)) {
            backend.syncForUser(user("u1", userId));
        }

        // Teams are keyed by their remote id, the Okta group id; toMap throws on a duplicate key,
        // so this also asserts one team per group for this backend.
        final Map<String, TeamDTO> synced = synced(authBackend)
                .collect(Collectors.toMap(TeamDTO::remoteId, team -> team));
        // The Okta group name becomes the team name and its description the team description.
        assertEquals(List.of("Administrators", "Admins"), List.of(synced.get("g1").description(), synced.get("g1").name()));
        assertEquals("Others", synced.get("g3").name());
        assertTrue(synced.get("g1").users().contains(userId));
        assertTrue(synced.get("g2").users().contains(userId));
        // g3 exists as a team even though u1 is not in it, so teams are made for groups beyond the
        // user's own.
        assertFalse(synced.get("g3").users().contains(userId));
        // The team found through findAll equals the one read back by its id.
        assertEquals(synced.get("g2"), teams.get(synced.get("g2").id()).orElseThrow());

        // The user left g1 and g2 in Okta and joined g3: the next sync moves it, the teams stay.
        okta.addUser("u1", "jane@example.org", "g3");
        try (TeamSyncBackend backend = backend(config, authBackend)) {
            backend.syncForUser(user("u1", userId));
        }
        final Map<String, TeamDTO> resynced = synced(authBackend)
                .collect(Collectors.toMap(TeamDTO::remoteId, team -> team));
        // Still three teams for this backend, so the second sync created no duplicates.
        assertEquals(3, resynced.size());
        assertFalse(resynced.get("g1").users().contains(userId));
        assertTrue(resynced.get("g3").users().contains(userId));
        // g3 keeps its id, so the second sync updated the existing team rather than replacing it.
        assertEquals(synced.get("g3").id(), resynced.get("g3").id());
    }

    @Test
    void syncOfAUserUnknownToOktaFailsWithoutTouchingTeams() throws Exception {
        final AuthServiceBackendDTO authBackend = oktaAuthBackend();
        final TeamSyncBackendDTO config = configs.save(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)));

        try (TeamSyncBackend backend = backend(config, authBackend)) {
            // An unknown Okta user surfaces as a RuntimeException whose cause is a
            // ProvisionException.
            final RuntimeException e = assertThrows(RuntimeException.class,
                    () -> backend.syncForUser(user("unknown", new ObjectId().toHexString())));
            assertInstanceOf(ProvisionException.class, e.getCause());
        }
        // The failed sync left no team at all for this backend.
        assertTrue(synced(authBackend).findAny().isEmpty());
    }

    @Test
    void testReportsTheGroupsWithStatsOrTheFailure() throws Exception {
        final AuthServiceBackendDTO authBackend = oktaAuthBackend();

        // The backend is built from an unsaved config; the test call needs no stored config.
        try (TeamSyncBackend backend = backend(teamSyncConfig(authBackend, encryption.encrypt(TOKEN)), authBackend)) {
            final TeamSyncBackendTestResult result = backend.test(null, null);
            assertTrue(result.isSuccess());
            assertEquals("Found 3 group(s)", result.message());
            @SuppressWarnings("unchecked")
            final List<TeamSyncBackendTestGroupResult> groups = (List<TeamSyncBackendTestGroupResult>) result.result().get("groups");
            final TeamSyncBackendTestGroupResult admins = groups.stream().filter(g -> g.id().equals("g1")).findFirst().orElseThrow();
            assertEquals("Admins", admins.name());
            // g1 has only u1 as a member, giving a usersCount of 1.
            assertEquals(1, ((Number) admins.stats().get("usersCount")).intValue());
        }

        try (TeamSyncBackend backend = backend(teamSyncConfig(authBackend, encryption.encrypt("wrong")), authBackend)) {
            final TeamSyncBackendTestResult result = backend.test(null, null);
            assertFalse(result.isSuccess());
            assertTrue(result.errors().get(0).contains("401"), result.errors().toString());
        }
    }

    @Test
    void oktaClientReadsEveryPageOfGroups() {
        try (OktaAPIClient client = host.injector().getInstance(OktaAPIClient.Factory.class)
                .create(okta.baseUrl(), encryption.encrypt(TOKEN))) {
            // A page size of 2 with three groups forces a second page, and getting g1, g2, g3 in
            // order shows that both pages are read.
            assertEquals(List.of("g1", "g2", "g3"), client.listGroups(2, false).map(Group::getId).toList());
        }
    }
}
