// Stand-in for the host's cluster-wide event bus: with one node, a cluster event is posted on the server's event bus.
package org.graylog2.events;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

@Singleton
public class ClusterEventBus {
    private final EventBus serverEventBus;

    @Inject
    public ClusterEventBus(EventBus serverEventBus) {
        this.serverEventBus = serverEventBus;
    }

    public void post(Object event) {
        serverEventBus.post(event);
    }
}
