/*
 * Looks up archive backend configs in the "archive_backends" MongoDB collection and turns a config
 * into a working backend. Each backend receives the shared Messages for bulk indexing and the
 * shared ObjectMapper for parsing archived documents.
 */
package org.zennoren.plugins.archive.backends;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Optional;

import org.graylog2.database.MongoCollections;
import org.graylog2.database.utils.MongoUtils;
import org.graylog2.indexer.messages.Messages;

/**
 * Finds the stored archive backends and creates the backend that reads and restores their
 * archives.
 */
@Singleton
public class ArchiveBackendFactory {
    public static final String COLLECTION_NAME = "archive_backends";

    private final MongoCollection<ArchiveBackendConfig> collection;
    private final Messages messages;
    private final ObjectMapper objectMapper;

    @Inject
    public ArchiveBackendFactory(MongoCollections mongoCollections, Messages messages, ObjectMapper objectMapper) {
        this.collection = mongoCollections.collection(COLLECTION_NAME, ArchiveBackendConfig.class);
        this.messages = messages;
        this.objectMapper = objectMapper;
    }

    public Optional<ArchiveBackendConfig> findConfig(String backendId) {
        // first() gives null when no document matches the id, which becomes an empty Optional.
        return Optional.ofNullable(collection.find(MongoUtils.idEq(backendId)).first());
    }

    public ArchiveBackend create(ArchiveBackendConfig config) {
        // Builds a new FileSystemArchiveBackend on each call; nothing is cached, so callers keep
        // the instance they need.
        return new FileSystemArchiveBackend(config, messages, objectMapper);
    }
}
