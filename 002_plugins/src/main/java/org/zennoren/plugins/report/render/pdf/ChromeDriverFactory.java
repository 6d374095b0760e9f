/*
 * Builds Chrome options once at construction and hands out ChromeDriver sessions that share one
 * driver service. The constructor takes the browser binary, certificate and sandbox settings from
 * configuration and paths. It adds a fixed set of headless, quiet, incognito switches with a user
 * data directory. create() starts the shared service when it is not running, and if the service or
 * browser fails to start, it attaches the captured service log output to the thrown error.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ChromeDriverFactory.class);

    /**
     * Built once in the constructor and reused by every create() call, so all sessions get the
     * same switches.
     */
    private final ChromeOptions chromeOptions;
    private final LoggingChromeDriverService loggingChromeDriverService;

    @Inject
    public ChromeDriverFactory(ReportPluginConfiguration pluginConfiguration, ReportingPaths reportingPaths, LoggingChromeDriverService loggingChromeDriverService) {
        this.loggingChromeDriverService = loggingChromeDriverService;

        Path sessionDataPath = reportingPaths.sessionData();
        String headlessShellPath = reportingPaths.headlessShell();
        ChromeOptions chromeOptions = new ChromeOptions();

        // An empty headless shell path leaves the binary unset, so the driver uses its default
        // Chrome lookup.
        if (!"".equals(headlessShellPath)) {
            chromeOptions.setBinary(headlessShellPath);
        }
        if (pluginConfiguration.acceptInsecureCerts()) {
            chromeOptions.setAcceptInsecureCerts(true);
        }
        // RemoteBrowserService reads this same flag to decide whether running as root is allowed.
        if (pluginConfiguration.getDisableSandbox()) {
            chromeOptions.addArguments("--no-sandbox");
        }

        Stream.of(
                "--headless",
                "--disable-gpu",
                "--disable-extensions",
                "--disable-notifications",
                "--disable-plugins-discovery",
                "--disable-sync",
                "--disable-translate",
                "--disable-background-networking",
                "--disable-default-apps",
                "--no-experiments",
                "--no-first-run",
                "--log-level=3",
                "--enable-logging=stderr",
                "--disable-dev-shm-usage",
                "--disable-cookie-encryption",
                "--incognito",
                "--user-data-dir=" + sessionDataPath
        ).forEach(chromeOptions::addArguments);

        this.chromeOptions = chromeOptions;
    }

    public ChromeDriver create() {
        final ChromeDriverService chromeDriverService = loggingChromeDriverService.getChromeDriverService();

        try {
            // The service is shared across sessions, so it is started once and later calls reuse
            // the running process.
            if (!chromeDriverService.isRunning()) {
                // Clearing first means the debug line and any startup error carry only this start
                // attempt's output.
                loggingChromeDriverService.getLogFile().reset(); // remove existing data from the logfile
                chromeDriverService.start();
                LOG.debug("Done starting Chromedriver. Output: " + loggingChromeDriverService.getLogFile().toString(StandardCharsets.UTF_8));
            }

            return new ChromeDriver(chromeDriverService, chromeOptions);
        } catch (WebDriverException | IOException startupException) {
            String logFile = loggingChromeDriverService.getLogFile().toString(StandardCharsets.UTF_8);
            throw new StartupErrorException(startupException, logFile);
        }
    }

}
