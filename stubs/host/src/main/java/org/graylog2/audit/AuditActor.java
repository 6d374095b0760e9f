// Stand-in for the host's audit actor: who did an audited action.
package org.graylog2.audit;

import org.graylog2.plugin.system.NodeId;

public record AuditActor(String urn) {
    public static AuditActor system(NodeId nodeId) {
        return new AuditActor("urn:node:" + nodeId.getNodeId());
    }

    public static AuditActor user(String username) {
        return new AuditActor("urn:user:" + username);
    }
}
