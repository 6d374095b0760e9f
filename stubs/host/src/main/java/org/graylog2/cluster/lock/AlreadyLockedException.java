// Stand-in for the host's error for a cluster lock that another holder has.
package org.graylog2.cluster.lock;

public class AlreadyLockedException extends Exception {
    public AlreadyLockedException(String message) {
        super(message);
    }
}
