package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;

/**
 * Paths of the browser and driver binaries that rendering runs, and of the browser's session data.
 */
public class ReportingPaths {
    private final ReportPluginConfiguration configuration;

    @Inject
    public ReportingPaths(ReportPluginConfiguration configuration) {
        this.configuration = configuration;
    }

    public String headlessShell() {
        return configuration.getChromiumPath();
    }

    public String chromeDriver() {
        return configuration.getChromedriverPath();
    }

    public Path sessionData() {
        return configuration.getSessionDataDir();
    }

    /**
     * An empty browser path is left to the driver's lookup, so only set paths are required.
     */
    public List<File> requiredBinaries() {
        return Stream.of(headlessShell(), chromeDriver())
                .filter(path -> !path.isEmpty())
                .map(File::new)
                .toList();
    }
}
