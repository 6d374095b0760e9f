// Stand-in for the host's registry of cluster nodes: the cluster is this one node.
package org.graylog2.cluster.nodes;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Map;

import org.graylog2.cluster.NodeNotFoundException;
import org.graylog2.plugin.system.NodeId;

@Singleton
public class NodeService<T> {
    private final ServerNodeDto thisNode;

    @Inject
    public NodeService(NodeId nodeId) {
        // Transport address and hostname are fixed values here; the host's registry reports what
        // each node registered.
        this.thisNode = new ServerNodeDto(nodeId.getNodeId(), "http://127.0.0.1/", "localhost");
    }

    @SuppressWarnings("unchecked")
    public Map<String, T> allActive() {
        return Map.of(thisNode.getNodeId(), (T) thisNode);
    }

    @SuppressWarnings("unchecked")
    public T byNodeId(NodeId nodeId) throws NodeNotFoundException {
        if (!thisNode.getNodeId().equals(nodeId.getNodeId())) {
            throw new NodeNotFoundException("Node " + nodeId + " not found");
        }
        return (T) thisNode;
    }
}
