/*
 * Checks that a configured directory can serve as a storage backend for the whole cluster. It
 * first checks on this node that the path exists, is a directory, and is readable and writable. It
 * then writes a random token into a fresh temporary directory under the path and posts an event
 * that carries that directory on the cluster event bus. Every 250 ms it polls for a file named
 * after each active node's id that holds the token. The check fails when nodes are still
 * unconfirmed after the timeout, and the temporary directory is removed in every case.
 */
package org.zennoren.plugins.datawarehouse.backendaccess;

import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.events.ClusterEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.graylog2.shared.utilities.StringUtils.f;

public class FileSystemAccessValidator implements BackendAccessValidator {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemAccessValidator.class);

    public static final String TOKEN_FILE_NAME = "token";

    private static final Duration DEFAULT_SHARED_FS_VALIDATION_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Caps how many unconfirmed nodes are named in the error message; the rest are given only as a
     * count.
     */
    private static final int NODES_LIST_LIMIT = 3;

    final String systemPath;
    private final Duration sharedFsValidationTimeout;
    private final ClusterEventBus clusterEventBus;
    private final NodeService<ServerNodeDto> nodeService;

    public FileSystemAccessValidator(final String path, final ClusterEventBus clusterEventBus, final NodeService<ServerNodeDto> nodeService) {
        this(path, DEFAULT_SHARED_FS_VALIDATION_TIMEOUT, clusterEventBus, nodeService);
    }

    /**
     * The timeout limits how long the polling loop waits for nodes to confirm.
     */
    public FileSystemAccessValidator(final String path, Duration sharedFsValidationTimeout, final ClusterEventBus clusterEventBus, final NodeService<ServerNodeDto> nodeService) {
        this.systemPath = path;
        this.sharedFsValidationTimeout = sharedFsValidationTimeout;
        this.clusterEventBus = clusterEventBus;
        this.nodeService = nodeService;
    }

    @Override
    public void testAccess() throws BackendAccessException {
        // The checks run from the most basic to the most specific, so the exception names the
        // first condition that fails.
        final var baseDir = Paths.get(systemPath);
        if (!Files.exists(baseDir)) {
            throw new BackendAccessException("Path does not exist: " + baseDir);
        }
        if (!Files.isDirectory(baseDir)) {
            throw new BackendAccessException("Path is not a directory: " + baseDir);
        }
        if (!Files.isReadable(baseDir)) {
            throw new BackendAccessException("Path is not readable: " + baseDir);
        }
        if (!Files.isWritable(baseDir)) {
            throw new BackendAccessException("Path is not writable: " + baseDir);
        }

        verifyShared(baseDir);
    }

    private void verifyShared(final Path basePath) throws BackendAccessException {
        // A new token for each run means a file can only match if it was written for this
        // particular check.
        final var token = RandomStringUtils.insecure().nextAlphanumeric(10);
        final Path tmpDir;
        try {
            // If creating the directory or writing the token fails, the method throws before any
            // event is posted and before the finally block exists, so nothing needs cleaning up.
            tmpDir = Files.createTempDirectory(basePath, ".accessibility-check-");
            Files.writeString(tmpDir.resolve(TOKEN_FILE_NAME), token);
        } catch (IOException e) {
            throw new BackendAccessException("Unable to set up temporary directory for accessibility check: " + e.getLocalizedMessage());
        }

        // The event is posted only after the token file exists, so a node that receives it can
        // already read the token.
        clusterEventBus.post(new FSBackendAccessValidationEvent(tmpDir));

        try {
            // The set of active nodes is captured once, so nodes that join during the wait are not
            // waited for.
            List<ServerNodeDto> pendingNodes = new ArrayList<>(nodeService.allActive().values());
            try {
                Stopwatch watch = Stopwatch.createStarted();
                // Each pass sleeps before it checks and keeps only the nodes not yet confirmed.
                // The elapsed time is tested before the sleep, so with the 10 s default there are
                // about 40 polls, and the last one can finish slightly after the timeout.
                while (!pendingNodes.isEmpty() && watch.elapsed().compareTo(sharedFsValidationTimeout) < 0) {
                    Thread.sleep(250);
                    pendingNodes = filterForPendingNodes(pendingNodes, tmpDir, token);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the method returns without an exception; the
                // finally block still deletes the directory.
                Thread.currentThread().interrupt();
                return;
            }

            if (!pendingNodes.isEmpty()) {
                String pendingSnippet = pendingNodes.stream()
                        .limit(NODES_LIST_LIMIT)
                        .map(node -> f("%s (%s)", node.getNodeId(), node.getTransportAddress()))
                        .collect(Collectors.joining(", "));
                // For example, with five unconfirmed nodes three are listed and " ... + 2 more."
                // is appended.
                if (pendingNodes.size() > NODES_LIST_LIMIT)
                    pendingSnippet += f(" ... + %d more.", pendingNodes.size() - NODES_LIST_LIMIT);
                throw new BackendAccessException(f("Path is not shared between all nodes in the cluster. The following nodes could not confirm read and write access to the path at <%s>: %s.",
                        tmpDir.getParent(), pendingSnippet));
            }
        } finally {
            try {
                // The directory is deleted after success, failure and interruption alike; a failed
                // delete is only logged, so it does not replace the result or the exception.
                FileUtils.deleteDirectory(tmpDir.toFile());
            } catch (IOException e) {
                LOG.warn("Unable to delete temporary directory: " + tmpDir, e);
            }
        }
    }

    private List<ServerNodeDto> filterForPendingNodes(final List<ServerNodeDto> activeNodes,
                                                      final Path tmpDir,
                                                      final String token) {
        return activeNodes.stream().filter(node -> !hasWrittenFile(node, tmpDir, token)).toList();
    }

    private boolean hasWrittenFile(final ServerNodeDto node,
                                   final Path tmpDir,
                                   final String token) {
        try {
            // A node confirms by placing a file named after its node id whose content equals the
            // token exactly. A missing, unreadable or partly written file counts as unconfirmed
            // and is checked again on the next poll.
            final var path = tmpDir.resolve(node.getNodeId());
            if (Files.isReadable(path)) {
                return token.equals(Files.readString(path));
            } else {
                return false;
            }
        } catch (IOException ignored) {
            // Path isn't accessible, we'll check for the node again, but might ultimately run into a timeout.
            return false;
        }
    }
}
