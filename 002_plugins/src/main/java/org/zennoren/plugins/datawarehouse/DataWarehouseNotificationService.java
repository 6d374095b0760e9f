/*
 * Raises and clears Data Warehouse notifications through the shared NotificationService, in two
 * kinds: an urgent startup error per node and a normal optimization warning shared across the
 * cluster. Public methods pick a NotificationType and a key. The private publish and resolve
 * overloads turn these into a GENERIC notification whose key comes from createKey, so a resolve
 * call targets the same key its matching publish used. Startup errors are keyed by this node's id,
 * so each node raises and clears its own. Optimization warnings are keyed by a hash of the type
 * title, so they share one entry.
 */
package org.zennoren.plugins.datawarehouse;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.apache.commons.codec.digest.DigestUtils;
import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.cluster.nodes.NodeService;
import org.graylog2.cluster.nodes.ServerNodeDto;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.shared.utilities.StringUtils;

@Singleton
public class DataWarehouseNotificationService {

    private final NotificationService notificationService;
    private final NodeId nodeId;
    private final NodeService<ServerNodeDto> nodeService;

    /**
     * Each constant carries the title shown to users and the severity, and its name() also becomes
     * part of the notification key.
     */
    private enum NotificationType {
        RUNTIME_STARTUP_ERROR("Data Warehouse service failed to start", Notification.Severity.URGENT),
        OPTIMIZATION_WARN("Data Warehouse optimization warning", Notification.Severity.NORMAL);

        private final String title;
        private final Notification.Severity severity;

        NotificationType(final String title, final Notification.Severity severity) {
            this.title = title;
            this.severity = severity;
        }

        public Notification.Severity getSeverity() {
            return this.severity;
        }

        public String title() {
            return this.title;
        }
    }

    @Inject
    public DataWarehouseNotificationService(NotificationService notificationService,
                                            NodeId nodeId,
                                            NodeService<ServerNodeDto> nodeService) {
        this.notificationService = notificationService;
        this.nodeId = nodeId;
        this.nodeService = nodeService;
    }

    public void runtimeStartupError(final String message) {
        var type = NotificationType.RUNTIME_STARTUP_ERROR;
        // Fallback title built from the raw node id. It is kept when the node lookup below throws
        // NodeNotFoundException.
        var title = StringUtils.f("%s on node: %s", type.title(), nodeId);

        try {
            final var node = nodeService.byNodeId(nodeId);
            // When the node record is found, the title uses the hostname plus the short node id
            // instead.
            title = StringUtils.f("%s on node: %s (%s)", type.title(), node.getHostname(), node.getShortNodeId());
        } catch (final NodeNotFoundException e) {
            // pass on this, as a fallback is provided above
        }

        // The caller's message comes first, followed by fixed recovery guidance. The backslash
        // line endings in the text block join the three guidance sentences into one line.
        final String fullMessage = """
                %s (Please restart the affected server node(s) or trigger a configuration change on the "Enterprise / Data Warehouse / Configuration" page after you fixed the backend problem.)
                Data Warehouse backend is currently unreachable. Please check the backend directory is still reachable from all nodes, has not been renamed, moved or had permissions changed. \
                While in this state, no data will be written to Data Warehouse. Messages destined for Data Warehouse will be temporarily stored in the Data Warehouse Journal; if and when the Journal is full, data loss may occur. \
                Please contact support for assistance.
                """.formatted(message);
        // Keyed by this node's id, so resolveRuntimeStartupError on the same node clears only this
        // node's entry.
        publish(type, nodeId.getNodeId(), title, fullMessage);
    }

    public void resolveRuntimeStartupError() {
        resolve(NotificationType.RUNTIME_STARTUP_ERROR, nodeId.getNodeId());
    }

    public void optimizationWarning(final String message) {
        publish(NotificationType.OPTIMIZATION_WARN, message);
    }

    public void resolveOptimizationWarning() {
        resolve(NotificationType.OPTIMIZATION_WARN);
    }

    /**
     * Keys the notification by the hex SHA-256 of the type title, a fixed value per type, so every
     * call for a type uses the same key. resolve(type) derives the key the same way.
     */
    private void publish(final NotificationType type, final String description) {
        publish(type,
                DigestUtils.sha256Hex(type.title()),
                type.title(),
                description);
    }

    /**
     * A blank title, description or key throws from requireNonBlank before anything is published.
     */
    private void publish(final NotificationType type, final String key, final String title, final String description) {
        final var notification = notificationService.buildNow();
        notification.addType(Notification.Type.GENERIC);
        notification.addSeverity(type.getSeverity());
        notification.addKey(createKey(type, key));
        notification.addDetail("title", StringUtils.requireNonBlank(title, "title can't be blank"));
        notification.addDetail("description", StringUtils.requireNonBlank(description, "description can't be blank"));
        notificationService.publishIfFirst(notification);
    }

    private void resolve(final NotificationType type) {
        resolve(type, DigestUtils.sha256Hex(type.title()));
    }

    private void resolve(final NotificationType type, final String key) {
        notificationService.fixed(Notification.Type.GENERIC, createKey(type, key));
    }

    /**
     * With type OPTIMIZATION_WARN and key k, this gives DATA_WAREHOUSE_OPTIMIZATION_WARN_k. The
     * type name keeps keys of the two types apart even when the raw keys match.
     */
    private String createKey(final NotificationType type, final String key) {
        return StringUtils.f("DATA_WAREHOUSE_%s_%s",
                type.name(),
                StringUtils.requireNonBlank(key, "key can't be blank"));
    }
}
