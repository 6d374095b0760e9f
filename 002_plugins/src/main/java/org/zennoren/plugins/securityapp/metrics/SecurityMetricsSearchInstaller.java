package org.zennoren.plugins.securityapp.metrics;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.zennoren.plugins.views.search.Search;

/**
 * The search behind the security metrics views, shipped as a JSON resource next to this class.
 */
public final class SecurityMetricsSearchInstaller {
    public static final String SEARCH_RESOURCE = "security-metrics-search.json";

    private SecurityMetricsSearchInstaller() {
    }

    /**
     * Reads the shipped search; a missing or unreadable resource fails.
     */
    public static Search loadSearch() {
        try (InputStream in = SecurityMetricsSearchInstaller.class.getResourceAsStream(SEARCH_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + SEARCH_RESOURCE);
            }
            return new ObjectMapper().readValue(in, Search.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to read " + SEARCH_RESOURCE, e);
        }
    }
}
