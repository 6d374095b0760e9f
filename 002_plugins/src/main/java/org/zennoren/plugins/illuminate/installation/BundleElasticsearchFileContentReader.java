/*
 * Parses the raw bytes of a bundle's search engine file into a map of JSON keys to values.
 */
package org.zennoren.plugins.illuminate.installation;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Reads a bundle's search engine file (an index mapping update) as a JSON object.
 */
public class BundleElasticsearchFileContentReader {
    private final ObjectMapper objectMapper;

    @Inject
    public BundleElasticsearchFileContentReader(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Map<String, Object> read(byte[] data) {
        try {
            // The empty TypeReference takes Map<String, Object> from the return type. Parse
            // failures become UncheckedIOException, so callers face no checked exception.
            return objectMapper.readValue(data, new TypeReference<>() {});
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
