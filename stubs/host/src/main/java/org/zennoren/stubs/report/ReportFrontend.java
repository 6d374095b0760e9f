// Stand-in for the host's web front end as the report renderer's browser sees it: login page and report render pages.
package org.zennoren.stubs.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves on 127.0.0.1 a login page showing the given welcome text and, under
 * {@code /reports/ID/render}, the page of a known report for a browser that presents an
 * {@code authentication} cookie. Like the real front end, a report page marks itself
 * {@code render-complete} once its script has run, or shows {@code render-error} with the reason.
 */
public class ReportFrontend implements AutoCloseable {
    private static final Pattern REPORT_PATH = Pattern.compile("^/reports/([^/]+)/render$");

    private final String loginText;
    private final Map<String, String[]> reports = new ConcurrentHashMap<>();
    private final List<String> sessionsSeen = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ReportFrontend(String loginText) {
        this.loginText = loginText;
    }

    public ReportFrontend addReport(String id, String title, String description) {
        reports.put(id, new String[]{title, description});
        return this;
    }

    /** Starts on a free port and returns the base URI to use as the render URI. */
    public URI start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** The session ids that report page requests carried, in order. */
    public List<String> sessionsSeen() {
        return List.copyOf(sessionsSeen);
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Matcher report = REPORT_PATH.matcher(exchange.getRequestURI().getPath());
        final String body;
        if (report.matches()) {
            body = reportPage(URLDecoder.decode(report.group(1), StandardCharsets.UTF_8), sessionOf(exchange));
        } else {
            body = page("Sign in", "<h1>" + escape(loginText) + "</h1><form><input name=\"username\"><input name=\"password\" type=\"password\"></form>", "");
        }
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String reportPage(String id, Optional<String> session) {
        if (session.isEmpty()) {
            return marker("Report", "render-error", "Not signed in: the render session has no authentication cookie.");
        }
        sessionsSeen.add(session.get());
        final String[] report = reports.get(id);
        if (report == null) {
            return marker("Report", "render-error", "Report " + id + " not found.");
        }
        return page(report[0], "<h1>" + escape(report[0]) + "</h1><p>" + escape(report[1]) + "</p>",
                "document.body.insertAdjacentHTML('beforeend', '<div id=\"render-complete\"></div>');");
    }

    private static String marker(String title, String id, String text) {
        return page(title, "", "var d = document.createElement('div'); d.id = '" + id + "'; d.textContent = '"
                + text.replace("\\", "\\\\").replace("'", "\\'") + "'; document.body.appendChild(d);");
    }

    private static String page(String title, String content, String onLoad) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title></head><body>"
                + content + "<script>window.addEventListener('load', function () { setTimeout(function () { "
                + onLoad + " }, 200); });</script></body></html>";
    }

    private static Optional<String> sessionOf(HttpExchange exchange) {
        return exchange.getRequestHeaders().getOrDefault("Cookie", List.of()).stream()
                .flatMap(header -> Arrays.stream(header.split(";")))
                .map(String::trim)
                .filter(cookie -> cookie.startsWith("authentication="))
                .map(cookie -> cookie.substring("authentication=".length()))
                .findFirst();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
