package org.zennoren.plugins.datawarehouse.backendaccess;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;

/**
 * Asks every node to confirm access to a backend directory: each node copies the token file in
 * this directory to a file named by its node id.
 */
public record FSBackendAccessValidationEvent(@JsonProperty("path") Path path) {
}
