// Stand-in for the host's leader election: the one node is always the leader.
package org.graylog2.cluster.leader;

public class LeaderElectionService {
    public boolean isLeader() {
        return true;
    }
}
