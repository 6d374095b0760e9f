package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.openqa.selenium.chrome.ChromeDriverService;

/**
 * The one chromedriver process of this node, whose output is kept in memory so that a failed
 * start can report it.
 */
@Singleton
public class LoggingChromeDriverService {
    private final ByteArrayOutputStream logFile = new ByteArrayOutputStream();
    private final ChromeDriverService chromeDriverService;

    @Inject
    public LoggingChromeDriverService(ReportingPaths reportingPaths) {
        this.chromeDriverService = new ChromeDriverService.Builder()
                .usingDriverExecutable(new File(reportingPaths.chromeDriver()))
                .usingAnyFreePort()
                .withLogOutput(logFile)
                .build();
    }

    public ChromeDriverService getChromeDriverService() {
        return chromeDriverService;
    }

    public ByteArrayOutputStream getLogFile() {
        return logFile;
    }
}
