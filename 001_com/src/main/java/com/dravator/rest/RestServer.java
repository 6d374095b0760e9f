package com.dravator.rest;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.nio.transport.TCPNIOTransport;
import org.glassfish.grizzly.threadpool.ThreadPoolConfig;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

public class RestServer implements AutoCloseable {
	private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");
	private static final int NUM_THREADS = 4;
	private final HttpServer server;
	private final URI uri;

	/**
	 * Creates and initializes a server listening on localhost and the specified
	 * port.
	 * 
	 * @param port
	 */
	public RestServer(final int port) {
		final ResourceConfig rc = createResourceConfig();
		this.uri = UriBuilder.newInstance().scheme("http").host("localhost").port(port).build();
		LOGGER.info(() -> String.format("Starting HTTP server on %s", uri));
		// false leaves the server unstarted, so start() must be called. The listener is then tuned
		// before start.
		this.server = GrizzlyHttpServerFactory.createHttpServer(this.uri, rc, false);
		// "grizzly" is the listener name the Jersey Grizzly factory registers.
		final TCPNIOTransport transport = server.getListener("grizzly").getTransport();

		// Four selector threads and a fixed pool of exactly four worker threads.
		transport.setSelectorRunnersCount(NUM_THREADS);
		transport.setWorkerThreadPoolConfig(
				ThreadPoolConfig.defaultConfig()
				.setCorePoolSize(NUM_THREADS)
				.setMaxPoolSize(NUM_THREADS));
	}

	/**
	 * Returns a new RESTful Jersey config.
	 */
	public static ResourceConfig createResourceConfig() {
		// Scans com.dravator.rest and its subpackages, which picks up providers such as
		// ObjectMapperProvider. WADL generation is turned off.
		return new ResourceConfig().register(JacksonFeature.class)
				.packages("com.dravator.rest")
				.property("jersey.config.server.wadl.disableWadl", true);
	}

	public URI getUri() {
		return this.uri;
	}

	/**
	 * Starts this HTTP server.
	 * @throws IOException 
	 */
	public void start() throws IOException {
		this.server.start();
	}

	/**
	 * Stops this HTTP server.
	 */
	@Override
	public void close() {
		LOGGER.info("Shutting down HTTP server.");
		// Stops at once, without waiting for in-flight requests.
		this.server.shutdownNow();
	}

}
