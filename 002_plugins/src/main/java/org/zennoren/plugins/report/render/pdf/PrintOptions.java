package org.zennoren.plugins.report.render.pdf;

import com.google.common.html.HtmlEscapers;

import java.util.Optional;

/**
 * How a report page is printed: paper size in centimetres, orientation, and the plain text of the
 * page header and footer.
 */
public class PrintOptions {
    public record PageSize(double width, double height) {
    }

    private final PageSize pageSize;
    private final boolean landscape;
    private final String header;
    private final String footer;

    public PrintOptions(PageSize pageSize, boolean landscape, String header, String footer) {
        this.pageSize = pageSize;
        this.landscape = landscape;
        this.header = header;
        this.footer = footer;
    }

    public PageSize getPageSize() {
        return pageSize;
    }

    public boolean isLandscape() {
        return landscape;
    }

    public Optional<String> getFormattedHeader() {
        return template(header);
    }

    public Optional<String> getFormattedFooter() {
        return template(footer);
    }

    /**
     * The browser prints a header or footer template as HTML at a tiny default font size, so the
     * text is escaped and given a readable size; a blank text leaves the browser's default.
     */
    private static Optional<String> template(String text) {
        if (text == null || text.isBlank()) {
            return Optional.empty();
        }
        return Optional.of("<div style=\"font-size:10px; width:100%; text-align:center;\">"
                + HtmlEscapers.htmlEscaper().escape(text) + "</div>");
    }

    @Override
    public String toString() {
        return "PrintOptions{pageSize=" + pageSize + ", landscape=" + landscape
                + ", header='" + header + "', footer='" + footer + "'}";
    }
}
