/*
 * Starts a fresh host per test on a free HTTP port with the threat coverage feature flag set on or
 * off, then checks both the Guice injector and the REST API. Requests go through one shared
 * HTTP/1.1 client to the address given by host.apiUri. With the flag on, the test saves a bundle
 * and three CSV-backed lookup tables before asking for coverage, because the coverage tree is
 * built from them.
 */
package org.zennoren.plugins.securityapp;

import com.google.inject.Binding;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.spi.DefaultBindingScopingVisitor;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.graylog2.lookup.adapters.CSVFileDataAdapter;
import org.graylog2.lookup.db.DBDataAdapterService;
import org.graylog2.lookup.db.DBLookupTableService;
import org.graylog2.lookup.dto.DataAdapterDto;
import org.graylog2.lookup.dto.LookupTableDto;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.illuminate.bundle.dao.BundleDao;
import org.zennoren.plugins.illuminate.bundle.dao.BundleRecord;
import org.zennoren.plugins.illuminate.bundle.dao.SpotlightPackRecord;
import org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier;
import org.zennoren.events.processor.modifier.EventModifier;
import org.zennoren.plugins.securityapp.events.RiskScoreEventModifier;
import org.zennoren.plugins.securityapp.metrics.SecurityMetricsInstaller;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusService;
import org.zennoren.plugins.securityapp.mitre.service.MitreStatusServiceImpl;
import org.zennoren.stubs.host.HostStart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The security app module in the host start: its registrations, the security events endpoints
 * refused without a licence, and the threat coverage endpoint only while threat coverage is on.
 */
class SecurityAppModuleTest {
    /**
     * One client shared by all tests, pinned to HTTP/1.1.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @TempDir
    Path dir;

    private static HostStart start(boolean threatCoverage) throws Exception {
        final Properties settings = new Properties();
        // Port 0 lets the system choose a free port, so the tests reach the server only through
        // host.apiUri().
        settings.setProperty("http_port", "0");
        // The flag is set under "feature_flag." plus its constant, with the value "on" or "off".
        settings.setProperty("feature_flag." + SecurityAppModule.FEATURE_FLAG_THREAT_COVERAGE, threatCoverage ? "on" : "off");
        return HostStart.start(settings);
    }

    private static HttpResponse<String> call(HostStart host, String method, String path) throws Exception {
        // Every request declares JSON; GET sends no body, while the other methods send "{}" so
        // that POST and PUT carry a body.
        final HttpRequest request = HttpRequest.newBuilder(URI.create(host.apiUri() + path))
                .header("Content-Type", "application/json")
                .method(method, method.equals("GET") ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString("{}"))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void registersModifierAndEagerInstallerAndServesThreatCoverageWhenOn() throws Exception {
        try (HostStart host = start(true)) {
            final Injector injector = host.injector();
            // RiskScoreEventModifier must be registered both as an event modifier and as a search
            // type supplier.
            assertTrue(injector.getInstance(Key.get(new TypeLiteral<Set<EventModifier>>() {})).stream()
                    .anyMatch(RiskScoreEventModifier.class::isInstance));
            assertTrue(injector.getInstance(Key.get(new TypeLiteral<Set<EventQuerySearchTypeSupplier>>() {})).stream()
                    .anyMatch(RiskScoreEventModifier.class::isInstance));
            final Binding<SecurityMetricsInstaller> installer = injector.getBinding(SecurityMetricsInstaller.class);
            // The visitor answers true only for an eager singleton, and every other scope falls
            // through to visitOther and gives false, so the assertion requires eager binding.
            assertTrue(installer.acceptScopingVisitor(new DefaultBindingScopingVisitor<Boolean>() {
                @Override
                public Boolean visitEagerSingleton() {
                    return true;
                }

                @Override
                protected Boolean visitOther() {
                    return false;
                }
            }));

            // Each method and path pair must be refused with 402 and the licence message, whatever
            // the method or path.
            for (List<String> call : List.of(List.of("GET", "/security_events?alerts=include"), List.of("POST", "/security_events"),
                    List.of("GET", "/security_events/ev-1"), List.of("PUT", "/security_events/ev-1"),
                    List.of("GET", "/security_events/users"), List.of("GET", "/security_events/teams"))) {
                final HttpResponse<String> response = call(host, call.get(0), call.get(1));
                assertEquals(402, response.statusCode(), call.toString());
                assertTrue(response.body().contains("A valid Security license was not found."), response.body());
            }

            // The tree of the active bundle, whose spotlight pack is tagged with a tactic.
            injector.getInstance(BundleDao.class).save(BundleRecord.builder().bundleId("b").version("1.0.0").enabled(true)
                    .spotlightPacks(List.of(SpotlightPackRecord.builder().packId("p").title("P").packPath("p")
                            .tags(List.of("attack.ta0002")).build())).build());
            // Each of the three lookup tables gets its own CSV file with the single row
            // TA0002,Execution, plus an adapter and a table under the constant's name.
            for (String table : List.of(MitreStatusServiceImpl.TACTIC_NAME_LUT_NAME, MitreStatusServiceImpl.TECHNIQUE_NAME_LUT_NAME,
                    MitreStatusServiceImpl.TECHNIQUE_TACTICS_LUT_NAME)) {
                final Path csv = Files.write(dir.resolve(table + ".csv"), List.of("key,value", "TA0002,Execution"));
                final DataAdapterDto adapter = injector.getInstance(DBDataAdapterService.class).save(DataAdapterDto.builder()
                        .name(table).config(new CSVFileDataAdapter.Config(CSVFileDataAdapter.NAME, csv.toString(), ",", "key", "value")).build());
                injector.getInstance(DBLookupTableService.class).save(LookupTableDto.builder().name(table).dataAdapterId(adapter.id()).build());
            }
            final HttpResponse<String> coverage = call(host, "GET", "/security/threat_coverage");
            assertEquals(200, coverage.statusCode());
            // The tree has one root holding a single tactic, matching the pack's attack.ta0002 tag
            // and named from the lookup row, with zero counts and no children.
            assertEquals("{\"id\":\"Enterprise\",\"name\":\"Enterprise\",\"supporting_count\":0,\"enabled_count\":0,\"children\":"
                    + "[{\"id\":\"TA0002\",\"name\":\"Execution\",\"supporting_count\":0,\"enabled_count\":0,\"children\":[]}]}", coverage.body());
        }
    }

    @Test
    void leavesThreatCoverageOutWhenOff() throws Exception {
        try (HostStart host = start(false)) {
            // With the flag off, MitreStatusService has no binding and the coverage path is 404,
            // while the security events paths still answer 402, so the rest of the module stays
            // loaded.
            assertNull(host.injector().getExistingBinding(Key.get(MitreStatusService.class)));
            assertEquals(404, call(host, "GET", "/security/threat_coverage").statusCode());
            assertEquals(402, call(host, "GET", "/security_events/users").statusCode());
        }
    }
}
