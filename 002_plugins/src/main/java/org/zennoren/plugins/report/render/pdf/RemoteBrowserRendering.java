package org.zennoren.plugins.report.render.pdf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One report page to render: which report the front end shows, and how it is printed.
 */
public class RemoteBrowserRendering {
    private final String reportId;
    private final PrintOptions printOptions;

    public RemoteBrowserRendering(String reportId, PrintOptions printOptions) {
        this.reportId = reportId;
        this.printOptions = printOptions;
    }

    /**
     * The front end's render page of the report, relative to the render URI.
     */
    public String constructUrl() {
        return "reports/" + URLEncoder.encode(reportId, StandardCharsets.UTF_8) + "/render";
    }

    public PrintOptions getPrintOptions() {
        return printOptions;
    }
}
