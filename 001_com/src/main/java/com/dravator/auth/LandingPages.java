package com.dravator.auth;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The pages a browser lands on after the OpenID provider redirects it back to the driver.
 */
public final class LandingPages {
    private LandingPages() {
    }

    public static String successHTML(final String message) {
        return page("Signed in", "<p>" + StringEscapeUtils.escapeHtml4(message)
                + "</p><p>You can close this window.</p>");
    }

    /**
     * Lists each detail (e.g. error, error_description, state) by name.
     */
    public static String errorHTML(final Map<String, Object> details) {
        final StringBuilder body = new StringBuilder("<dl>");
        new TreeMap<>(details).forEach((k, v) -> body.append("<dt>").append(StringEscapeUtils.escapeHtml4(k))
                .append("</dt><dd>").append(StringEscapeUtils.escapeHtml4(String.valueOf(v))).append("</dd>"));
        return page("Sign-in failed", body.append("</dl>").toString());
    }

    private static String page(final String title, final String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }
}
