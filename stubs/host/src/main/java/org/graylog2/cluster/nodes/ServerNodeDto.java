// Stand-in for the host's description of a server node.
package org.graylog2.cluster.nodes;

public record ServerNodeDto(String nodeId, String transportAddress, String hostname) {
    public String getNodeId() {
        return nodeId;
    }

    public String getShortNodeId() {
        return nodeId.split("-")[0];
    }

    public String getTransportAddress() {
        return transportAddress;
    }

    public String getHostname() {
        return hostname;
    }
}
