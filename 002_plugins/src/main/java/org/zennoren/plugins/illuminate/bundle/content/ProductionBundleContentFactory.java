package org.zennoren.plugins.illuminate.bundle.content;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

/**
 * Creates the content of an uploaded or stored bundle zip file.
 */
public class ProductionBundleContentFactory {
    private final ObjectMapper objectMapper;

    @Inject
    public ProductionBundleContentFactory(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public BundleContent create(byte[] bundleZip) {
        return new BundleContent(bundleZip, objectMapper);
    }
}
