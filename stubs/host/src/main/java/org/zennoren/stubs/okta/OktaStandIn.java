// Stand-in for the Okta management API (users, a user's groups, groups with paging and stats), serving the users and groups it holds on 127.0.0.1.
package org.zennoren.stubs.okta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Start with {@code java ... org.zennoren.stubs.okta.OktaStandIn <port> <api-token> <data.json>}, where the data
 * file holds {@code {"groups":[{"id","name","description"}],"users":[{"id","login","groups":[group ids]}]}};
 * or from code with {@link #start(String)}. Every request must carry {@code Authorization: SSWS <api-token>}.
 */
public final class OktaStandIn implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private record Group(String id, String name, String description) {}

    private record User(String id, String login, Set<String> groupIds) {}

    private final String apiToken;
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    private OktaStandIn(int port, String apiToken) throws IOException {
        this.apiToken = apiToken;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /** Starts on a free port of 127.0.0.1. */
    public static OktaStandIn start(String apiToken) throws IOException {
        return new OktaStandIn(0, apiToken);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("Usage: OktaStandIn <port> <api-token> <data.json>");
            System.exit(2);
        }
        final OktaStandIn okta = new OktaStandIn(Integer.parseInt(args[0]), args[1]);
        final JsonNode data = MAPPER.readTree(Path.of(args[2]).toFile());
        data.path("groups").forEach(g -> okta.addGroup(g.path("id").asText(), g.path("name").asText(), g.path("description").asText(null)));
        data.path("users").forEach(u -> {
            final List<String> groupIds = new ArrayList<>();
            u.path("groups").forEach(id -> groupIds.add(id.asText()));
            okta.addUser(u.path("id").asText(), u.path("login").asText(), groupIds.toArray(String[]::new));
        });
        System.out.println("Okta stand-in running at " + okta.baseUrl());
    }

    /** The organisation URL, e.g. {@code http://127.0.0.1:PORT}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public OktaStandIn addGroup(String id, String name, String description) {
        groups.put(id, new Group(id, name, description));
        return this;
    }

    public OktaStandIn addUser(String id, String login, String... groupIds) {
        users.put(id, new User(id, login, Set.of(groupIds)));
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only the SSWS API-token scheme is accepted in this stub; Okta also accepts OAuth 2.0
            // bearer access tokens, which get 401 here.
            if (!("SSWS " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                error(exchange, 401, "E0000011", "Invalid token provided");
                return;
            }
            // Every method but GET gets 405 here, whereas Okta also creates, updates and deletes
            // users and groups with POST, PUT and DELETE.
            if (!"GET".equals(exchange.getRequestMethod())) {
                error(exchange, 405, "E0000022", "The endpoint does not support the provided HTTP method");
                return;
            }
            final URI uri = exchange.getRequestURI();
            final String[] path = uri.getPath().substring("/api/v1/".length()).split("/");
            final Map<String, String> query = query(uri);
            // Only the group list, one user and a user's groups are served; other Okta endpoints,
            // such as listing users or reading one group, get 404 here.
            if (path.length == 1 && path[0].equals("groups")) {
                listGroups(exchange, query);
            } else if (path.length >= 2 && path[0].equals("users")) {
                final User user = findUser(URLDecoder.decode(path[1], StandardCharsets.UTF_8));
                if (user == null) {
                    error(exchange, 404, "E0000007", "Not found: Resource not found: " + path[1] + " (User)");
                } else if (path.length == 2) {
                    // Status is fixed at ACTIVE and email is the login, unlike Okta, which keeps
                    // each user's own status and email.
                    send(exchange, 200, Map.of("id", user.id(), "status", "ACTIVE",
                            "profile", Map.of("login", user.login(), "email", user.login())), null);
                } else if (path.length == 3 && path[2].equals("groups")) {
                    send(exchange, 200, user.groupIds().stream().map(groups::get)
                            .filter(g -> g != null).sorted((a, b) -> a.id().compareTo(b.id()))
                            .map(g -> json(g, false)).toList(), null);
                } else {
                    error(exchange, 404, "E0000022", "The endpoint does not exist");
                }
            } else {
                error(exchange, 404, "E0000022", "The endpoint does not exist");
            }
        }
    }

    /** Groups ordered by ID, a page of {@code limit} after the ID {@code after}, and a next link while more remain. */
    private void listGroups(HttpExchange exchange, Map<String, String> query) throws IOException {
        // Only limit, after and expand are read; Okta's q, search and filter parameters are
        // ignored, so every group is listed.
        final int limit = Math.max(1, Integer.parseInt(query.getOrDefault("limit", "10000")));
        final String after = query.get("after");
        final boolean stats = "stats".equals(query.get("expand"));
        final List<Group> remaining = groups.values().stream()
                .filter(g -> after == null || g.id().compareTo(after) > 0)
                .sorted((a, b) -> a.id().compareTo(b.id()))
                .toList();
        final List<Group> page = remaining.subList(0, Math.min(limit, remaining.size()));
        String next = null;
        if (remaining.size() > page.size()) {
            next = "<" + baseUrl() + "/api/v1/groups?limit=" + limit + "&after=" + page.get(page.size() - 1).id()
                    + (stats ? "&expand=stats" : "") + ">; rel=\"next\"";
        }
        send(exchange, 200, page.stream().map(g -> json(g, stats)).toList(), next);
    }

    private User findUser(String idOrLogin) {
        final User user = users.get(idOrLogin);
        return user != null ? user : users.values().stream().filter(u -> u.login().equals(idOrLogin)).findFirst().orElse(null);
    }

    private Map<String, Object> json(Group group, boolean stats) {
        final Map<String, Object> profile = new HashMap<>();
        profile.put("name", group.name());
        profile.put("description", group.description());
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", group.id());
        json.put("type", "OKTA_GROUP");
        json.put("profile", profile);
        if (stats) {
            final long usersCount = users.values().stream().filter(u -> u.groupIds().contains(group.id())).count();
            // appsCount and groupPushMappingsCount are fixed at 0 and hasAdminPrivilege at false
            // in this stub, whatever Okta would report.
            json.put("_embedded", Map.of("stats", Map.of("usersCount", usersCount, "appsCount", 0,
                    "groupPushMappingsCount", 0, "hasAdminPrivilege", false)));
        }
        return json;
    }

    private static Map<String, String> query(URI uri) {
        final Map<String, String> query = new HashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void error(HttpExchange exchange, int status, String code, String summary) throws IOException {
        send(exchange, status, Map.of("errorCode", code, "errorSummary", summary), null);
    }

    private static void send(HttpExchange exchange, int status, Object body, String link) throws IOException {
        final byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (link != null) {
            exchange.getResponseHeaders().set("Link", link);
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
