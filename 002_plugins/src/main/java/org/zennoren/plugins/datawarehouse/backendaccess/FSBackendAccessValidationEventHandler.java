/*
 * Subscribes itself to the event bus in its constructor; as a singleton it is registered once per
 * injector. Each access-check event makes it copy the token file's contents into a file named by
 * this node's id in the same directory.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.nio.file.Files;

import org.graylog2.plugin.system.NodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a file-system access check for this node by writing the check's token back into a file
 * named by this node's id.
 */
@Singleton
public class FSBackendAccessValidationEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(FSBackendAccessValidationEventHandler.class);

    private final NodeId nodeId;

    @Inject
    public FSBackendAccessValidationEventHandler(EventBus eventBus, NodeId nodeId) {
        this.nodeId = nodeId;
        eventBus.register(this);
    }

    @Subscribe
    public void handle(FSBackendAccessValidationEvent event) {
        try {
            // Reading the token and writing this node's file are both done here; an IOException
            // from either is logged as a warning and not rethrown, so the event bus carries on.
            final String token = Files.readString(event.path().resolve(FileSystemAccessValidator.TOKEN_FILE_NAME));
            Files.writeString(event.path().resolve(nodeId.getNodeId()), token);
        } catch (IOException e) {
            LOG.warn("Unable to confirm access to <{}>: {}", event.path(), e.getMessage());
        }
    }
}
