// Stand-in for the host's cluster lock that stays held until closed; with one node the locks are kept in memory.
package org.graylog2.cluster.lock;

import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RefreshingLockService implements AutoCloseable {
    private final Map<String, String> locks;
    private final Set<String> held = new HashSet<>();

    RefreshingLockService(Map<String, String> locks) {
        this.locks = locks;
    }

    /** Takes the resource's lock for the given holder; another holder's lock is refused. */
    public synchronized void acquireAndKeepLock(String resource, String lockContext) throws AlreadyLockedException {
        final String holder = locks.putIfAbsent(resource, lockContext);
        if (holder != null && !holder.equals(lockContext)) {
            throw new AlreadyLockedException("Resource <" + resource + "> is locked by <" + holder + ">");
        }
        held.add(resource);
    }

    @Override
    public synchronized void close() {
        held.forEach(locks::remove);
        held.clear();
    }

    @Singleton
    public static class Factory {
        private final Map<String, String> locks = new ConcurrentHashMap<>();

        public RefreshingLockService create() {
            return new RefreshingLockService(locks);
        }
    }
}
