/*
 * Renders a report page to PDF bytes through a single, lazily created ChromeDriver session.
 * render() runs a fixed sequence: precondition checks, then a root and sandbox guard that also
 * forces driver creation, then loading the render base URI and waiting for the login dialog. It
 * then plants the session cookie, visits the report URL, polls until the page marks itself
 * complete or failed, and prints through the DevTools protocol. Both wait steps use waiter()'s
 * timeout and one-second polling, and their failures are wrapped with the browser console logs.
 * close() quits the shared driver.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.common.base.Suppliers;

import jakarta.inject.Inject;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.WebSession;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Tools;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.v124.page.Page;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.openqa.selenium.support.ui.FluentWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives a ChromeDriver session that navigates to a provided page and allows getting a PDF and logs
 */
class RemoteBrowserService implements Closeable {

    private static final String SANDBOX_DESIGN_URL = "https://chromium.googlesource.com/chromium/src/+/master/docs/design/sandbox.md";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteBrowserService.class);
    public static final String LOGIN_DIALOG_SELECTOR = "//*[text()=\"Welcome to Graylog\"]";
    /**
     * Read from the same configuration flag that adds --no-sandbox to the browser, so it decides
     * both the root guard and the warning in getPdf.
     */
    private final boolean disableSandbox;

    private final URI renderUri;
    private final NotificationService notificationService;

    private final ReportingPreconditionsChecker reportingPreconditionsChecker;

    private final Supplier<ChromeDriver> driverSupplier;
    private final int renderTimeout;

    @Inject
    public RemoteBrowserService(ReportPluginConfiguration pluginConfiguration,
                                NotificationService notificationService,
                                ChromeDriverFactory chromeDriverFactory,
                                ReportingPreconditionsChecker reportingPreconditionsChecker) {

        this.disableSandbox = pluginConfiguration.getDisableSandbox();
        this.renderTimeout = pluginConfiguration.getGenerationTimeout();
        this.renderUri = pluginConfiguration.getRenderUri();
        this.notificationService = notificationService;
        this.reportingPreconditionsChecker = reportingPreconditionsChecker;

        // Memoizing means the factory runs at most once per service instance, on the first
        // driver() call, and every later step talks to that same browser.
        this.driverSupplier = Suppliers.memoize(chromeDriverFactory::create);
    }

    byte[] render(RemoteBrowserRendering rendering, WebSession session) throws IOException, ChromeDriverException, ReportingPreconditionsErrorException {
        reportingPreconditionsChecker.check();

        // Order matters: the cookie can only be added once the browser is on the render host, and
        // the report page needs that cookie to authenticate.
        connectDriver();
        initializeSession(session);
        visit(rendering.constructUrl());
        waitForRenderComplete();

        return getPdf(rendering.getPrintOptions());
    }

    private ChromeDriver driver() {
        return this.driverSupplier.get();
    }

    private void connectDriver() throws IOException {
        String currentUser = System.getProperty("user.name");
        // Root with sandboxing still enabled is refused before any browser is created, and the
        // notification tells administrators which option allows it.
        if (currentUser.equals("root") && !disableSandbox) {
            final String title = "Unable to start reporting engine";
            final String description = "For security reasons report generation shouldn't run as root user. Use the server option \"report_disable_sandbox = true\" to allow it anyway. More information about the sandbox design: " + SANDBOX_DESIGN_URL;

            LOG.error(description);
            sendSystemNotification(title, description);
            throw new IOException("Unable to create sandbox as root user.");
        }

        // The first driver() call here is what creates and starts the browser, so startup errors
        // from the factory surface from this method.
        LOG.debug("Current Chromedriver session: " + driver().getSessionId());
        LOG.debug("Chromedriver backend URL: " + ((HttpCommandExecutor) driver().getCommandExecutor()).getAddressOfRemoteServer());
    }

    @Override
    public void close() {
        try {
            driver().quit();
        } catch (NoSuchSessionException | UnreachableBrowserException e) {
            LOG.error("Failed to shutdown report render engine, process unavailable.");
        }
    }

    private Optional<List<String>> browserLogs() {
        try {
            // Any failure yields an empty result, so gathering logs never replaces the error being
            // reported.
            final LogEntries logs = driver().manage().logs().get("browser");

            return Optional.of(logs.getAll().stream().map(LogEntry::toString).collect(Collectors.toList()));
        } catch (Exception e) {
            LOG.error("Unable to retrieve browser logs: ", e);
            return Optional.empty();
        }
    }

    private void initializeSession(WebSession session) throws ChromeDriverException {
        // Loading the base URI first puts the browser on the right host, which Selenium requires
        // before a cookie for that host can be added.
        driver().get(renderUri.toString());
        waitForLogin();
        driver().manage().addCookie(createCookie(session));
    }

    private Cookie createCookie(WebSession session) {
        // The session id becomes an HTTP-only cookie named authentication. Secure is set only for
        // an https render URI, so the cookie is still sent over plain http.
        return new Cookie.Builder("authentication", session.getSession().getId().toString())
                .isHttpOnly(true)
                .isSecure(renderUri.getScheme().equalsIgnoreCase("https"))
                .build();
    }

    private void visit(String url) throws MalformedURLException {
        // The report URL is resolved against the render URI: a path starting with a slash keeps
        // the base scheme, host and port, while an absolute URL replaces the base entirely.
        driver().get(new URL(renderUri.toURL(), url).toString());
    }

    private void waitForLogin() throws ChromeDriverException {
        final FluentWait<WebDriver> wait = waiter()
                .withMessage("Waiting for initial frontend login failed");

        try {
            // The login dialog heading appearing is taken as the sign that the frontend has
            // loaded. A timeout or any other failure is wrapped with the browser logs.
            wait.until(driver -> !driver.findElements(By.xpath(LOGIN_DIALOG_SELECTOR)).isEmpty());
        } catch (Exception e) {
            throw new ChromeDriverException(
                    "Render engine is unable to fully generate requested report, aborting.",
                    browserLogs(),
                    e);
        }
    }

    private void waitForRenderComplete() throws ChromeDriverException {
        final FluentWait<WebDriver> wait = waiter()
                .withMessage("Waiting for report to render failed");


        try {
            wait.until(driver -> {
                // An element with id render-error stops polling at once by throwing its text,
                // instead of waiting out the whole timeout.
                driver.findElements(By.id("render-error"))
                        .stream()
                        .findAny()
                        .map(WebElement::getText)
                        .ifPresent(err -> {
                            throw new FrontendException(err);
                        });

                return !driver.findElements(By.id("render-complete")).isEmpty();
            });
        } catch (FrontendException e) {
            throw e;
        } catch (Exception e) {
            throw new ChromeDriverException(
                    "Render engine is unable to fully generate requested report, aborting.",
                    browserLogs(),
                    e);
        }
    }

    private FluentWait<WebDriver> waiter() {
        // Each wait gives up after renderTimeout seconds and checks once per second, so a timeout
        // of 60 allows about 60 checks.
        return new FluentWait<WebDriver>(driver())
                .withTimeout(Duration.ofSeconds(renderTimeout))
                .pollingEvery(Duration.ofSeconds(1));
    }

    private byte[] getPdf(PrintOptions printOptions) {
        if (disableSandbox) {
            LOG.warn("Chrome sandboxing is currently disabled. Please validate your security settings!");
        }

        LOG.debug("printOptions: {}", printOptions);
        try {
            try (DevTools devTools = driver().getDevTools()) {
                devTools.createSessionIfThereIsNotOne();

                // Arguments follow the printToPDF order: landscape from the options, header and
                // footer shown, backgrounds off, scale 1, and paper width and height converted
                // from centimetres to inches (21.0 / 2.54 is about 8.27). Margins and page ranges
                // are left at their defaults, followed by the formatted header and footer
                // templates. CSS page size is not preferred, the transfer mode is the default, and
                // no tagged PDF or outline is made.
                Page.PrintToPDFResponse pdf = devTools.send(
                        Page.printToPDF(Optional.of(printOptions.isLandscape()),
                                Optional.of(true),
                                Optional.of(false),
                                Optional.of(1.0D),
                                Optional.of(printOptions.getPageSize().width() / 2.54),
                                Optional.of(printOptions.getPageSize().height() / 2.54),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.empty(),
                                printOptions.getFormattedHeader(),
                                printOptions.getFormattedFooter(),
                                Optional.of(false),
                                Optional.empty(),
                                Optional.of(false),
                                Optional.of(false)));
                String base64String = pdf.getData();

                // DevTools returns the PDF as base64 text, and decoding gives the raw file bytes
                // returned to render().
                return Base64.getDecoder().decode(base64String.getBytes(Charset.defaultCharset()));
            }
        } catch (Exception e) {
            // Any failure while printing is logged and the method returns null rather than
            // throwing, so callers of render() must handle a null result.
            LOG.error("Could not render PDF: " + e.getMessage(), e);
        }

        return null;
    }

    private void sendSystemNotification(String title, String description) {
        final Notification notification = notificationService.buildNow()
                .addTimestamp(Tools.nowUTC())
                .addSeverity(Notification.Severity.NORMAL)
                .addType(Notification.Type.GENERIC)
                .addDetail("title", title)
                .addDetail("description", description);

        notificationService.publishIfFirst(notification);
    }
}
