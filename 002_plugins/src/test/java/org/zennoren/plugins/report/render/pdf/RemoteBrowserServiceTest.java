/*
 * Renders report pages to PDF through a browser driven by the report plugin, against a local
 * report frontend that serves one report and records the session ids it sees. Frontend and host
 * start once for the class; the host's settings point rendering at the frontend, turn the sandbox
 * off and keep session data in a temporary directory. Tests check the page size and session
 * cookie, that an error shown by the page becomes the exception message, and that a sandboxed
 * service refuses to run as root and posts a notification.
 */
package org.zennoren.plugins.report.render.pdf;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.shiro.session.mgt.SimpleSession;
import org.graylog2.notifications.NotificationService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.stubs.host.HostStart;
import org.zennoren.stubs.report.ReportFrontend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteBrowserServiceTest {
    /**
     * A4 in centimetres, given as portrait width then height.
     */
    private static final PrintOptions.PageSize A4 = new PrintOptions.PageSize(21.0, 29.7);

    private static ReportFrontend frontend;
    private static HostStart host;
    private static RemoteBrowserService service;

    @BeforeAll
    static void start(@TempDir Path sessionData) throws Exception {
        // Keeps only the text between the last two double quotes of the selector, as in
        // a[title="Sign in"] giving Sign in, so the frontend shows a login text the selector
        // matches.
        final String loginText = RemoteBrowserService.LOGIN_DIALOG_SELECTOR.replaceAll(".*\"(.*)\".*", "$1");
        frontend = new ReportFrontend(loginText)
                .addReport("weekly", "Weekly security summary", "Twelve alerts, three investigations opened.");
        final URI renderUri = frontend.start();
        final Properties settings = new Properties();
        settings.setProperty(ReportPluginConfiguration.RENDER_URI, renderUri.toString());
        settings.setProperty(ReportPluginConfiguration.DISABLE_SANDBOX, "true");
        settings.setProperty(ReportPluginConfiguration.GENERATION_TIMEOUT, "20");
        settings.setProperty(ReportPluginConfiguration.SESSION_DATA_DIR, sessionData.toString());
        host = HostStart.start(settings);
        service = host.injector().getInstance(RemoteBrowserService.class);
    }

    @AfterAll
    static void stop() {
        // The service and the host's driver service are stopped before the host and frontend they
        // rely on.
        service.close();
        host.injector().getInstance(LoggingChromeDriverService.class).getChromeDriverService().stop();
        host.close();
        frontend.close();
    }

    private static WebSession session(String id) {
        final SimpleSession session = new SimpleSession();
        session.setId(id);
        // Wraps a Shiro session with the given id; the first test expects the frontend to receive
        // this id.
        return new WebSession(session);
    }

    @Test
    void rendersReportPageAsPdfWithPrintOptionsAndSessionCookie() throws Exception {
        // The true flag asks for landscape, which the MediaBox check below expects.
        final byte[] pdf = service.render(new RemoteBrowserRendering("weekly",
                new PrintOptions(A4, true, "Weekly", "Confidential")), session("session-1"));

        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text.
        final String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF"));
        // A4 landscape in points (72 an inch): 29.7 cm wide, 21 cm high
        final Matcher page = Pattern.compile("MediaBox \\[0 0 ([\\d.]+) ([\\d.]+)]").matcher(text);
        assertTrue(page.find());
        // 29.7 cm / 2.54 × 72 ≈ 841.9 points wide and 21 cm gives ≈ 595.3 high; a tolerance of 2
        // covers rounding.
        assertEquals(842, Double.parseDouble(page.group(1)), 2);
        assertEquals(595, Double.parseDouble(page.group(2)), 2);
        assertTrue(frontend.sessionsSeen().contains("session-1"));
    }

    @Test
    void errorShownByReportPageEndsRenderWithItsMessage() {
        // No report named missing is served, so the page shows an error instead of a report.
        final FrontendException e = assertThrows(FrontendException.class, () -> service.render(
                new RemoteBrowserRendering("missing", new PrintOptions(A4, false, "", "")), session("session-2")));

        assertEquals("Report missing not found.", e.getMessage());
    }

    @Test
    void refusesToRenderAsRootWithSandboxOn() {
        final NotificationService notifications = host.injector().getInstance(NotificationService.class);
        // A new service built from a default configuration, so the sandbox stays on, unlike the
        // shared service.
        final RemoteBrowserService sandboxed = new RemoteBrowserService(new ReportPluginConfiguration(), notifications,
                host.injector().getInstance(ChromeDriverFactory.class),
                host.injector().getInstance(ReportingPreconditionsChecker.class));
        final String user = System.getProperty("user.name");
        // The service is expected to see root through user.name; the finally block restores the
        // real value for later tests.
        System.setProperty("user.name", "root");
        try {
            final IOException e = assertThrows(IOException.class, () -> sandboxed.render(
                    new RemoteBrowserRendering("weekly", new PrintOptions(A4, false, "", "")), session("session-3")));

            assertEquals("Unable to create sandbox as root user.", e.getMessage());
            assertTrue(notifications.all().stream().anyMatch(n -> "Unable to start reporting engine".equals(n.getDetail("title"))));
        } finally {
            System.setProperty("user.name", user);
        }
    }
}
