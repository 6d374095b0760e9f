package org.zennoren.plugins.report.configuration;

import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.validators.PositiveIntegerValidator;
import com.github.joschi.jadconfig.validators.URIAbsoluteValidator;

import jakarta.inject.Singleton;

import java.net.URI;
import java.nio.file.Path;

import org.graylog2.plugin.PluginConfigBean;

/**
 * Report rendering settings; every key starts with "report_".
 */
@Singleton
public class ReportPluginConfiguration implements PluginConfigBean {
    private static final String PREFIX = "report_";

    public static final String DISABLE_SANDBOX = PREFIX + "disable_sandbox";
    public static final String GENERATION_TIMEOUT = PREFIX + "generation_timeout";
    public static final String RENDER_URI = PREFIX + "render_uri";
    public static final String ACCEPT_INSECURE_CERTS = PREFIX + "accept_insecure_certs";
    public static final String CHROMIUM_PATH = PREFIX + "chromium_path";
    public static final String CHROMEDRIVER_PATH = PREFIX + "chromedriver_path";
    public static final String SESSION_DATA_DIR = PREFIX + "session_data_dir";

    /**
     * Chrome's sandbox can't be created as root; only this setting lets rendering run as root.
     */
    @Parameter(value = DISABLE_SANDBOX)
    private boolean disableSandbox = false;

    /**
     * Seconds that each wait of a render (login page, report page) may take.
     */
    @Parameter(value = GENERATION_TIMEOUT, validators = PositiveIntegerValidator.class)
    private int generationTimeout = 180;

    /**
     * Where the browser reaches the web front end that serves the report pages.
     */
    @Parameter(value = RENDER_URI, validators = URIAbsoluteValidator.class)
    private URI renderUri = URI.create("http://127.0.0.1:9000/");

    @Parameter(value = ACCEPT_INSECURE_CERTS)
    private boolean acceptInsecureCerts = false;

    /**
     * An empty path leaves the browser to the driver's own lookup.
     */
    @Parameter(value = CHROMIUM_PATH)
    private String chromiumPath = "/usr/bin/chromium";

    @Parameter(value = CHROMEDRIVER_PATH)
    private String chromedriverPath = "/usr/bin/chromedriver";

    @Parameter(value = SESSION_DATA_DIR)
    private Path sessionDataDir = Path.of(System.getProperty("java.io.tmpdir"), "report-session-data");

    public boolean getDisableSandbox() {
        return disableSandbox;
    }

    public int getGenerationTimeout() {
        return generationTimeout;
    }

    public URI getRenderUri() {
        return renderUri;
    }

    public boolean acceptInsecureCerts() {
        return acceptInsecureCerts;
    }

    public String getChromiumPath() {
        return chromiumPath;
    }

    public String getChromedriverPath() {
        return chromedriverPath;
    }

    public Path getSessionDataDir() {
        return sessionDataDir;
    }
}
