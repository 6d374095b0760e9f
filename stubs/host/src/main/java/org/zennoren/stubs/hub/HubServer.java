// Stand-in for the remote content hub: serves the bundle index, bundle files and release notes from a folder.
package org.zennoren.stubs.hub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Serves the files of a folder over HTTP on 127.0.0.1: a GET of "/a/b" answers with the file
 * "a/b" under the folder, or 404. Lay the folder out as the hub client asks: the index file, one
 * file per bundle variant at "&lt;version&gt;/&lt;location&gt;" and release notes at
 * "release-notes/&lt;version&gt;".
 */
public class HubServer implements AutoCloseable {
    private final Path root;
    private final HttpServer server;

    public HubServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::serve);
        this.server.start();
    }

    /**
     * The base URI, ending in "/", for the hub client's base URI setting.
     */
    public URI baseUri() {
        return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            final Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Arguments: the folder to serve and the port (0 picks a free one).
     */
    public static void main(String[] args) throws IOException {
        final HubServer hub = new HubServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Content hub stand-in serving " + args[0] + " at " + hub.baseUri());
    }
}
