// Stand-in for the host's error for an unknown node.
package org.graylog2.cluster;

public class NodeNotFoundException extends Exception {
    public NodeNotFoundException(String message) {
        super(message);
    }
}
