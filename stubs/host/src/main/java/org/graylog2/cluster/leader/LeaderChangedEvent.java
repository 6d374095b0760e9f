// Stand-in for the host's event that the cluster leader changed.
package org.graylog2.cluster.leader;

public record LeaderChangedEvent() {
}
