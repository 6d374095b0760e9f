// Stand-in for the host's control of message processing across the cluster: one node, its state in memory.
package org.graylog2.system.processing.control;

import jakarta.inject.Singleton;

import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class ClusterProcessingControlFactory {
    private final AtomicBoolean paused = new AtomicBoolean(false);

    /** The token authorizes calls to the other nodes; this host is the only node. */
    public ClusterProcessingControl create(String authorizationToken) {
        return new ClusterProcessingControl(paused);
    }
}
