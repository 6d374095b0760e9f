// Stand-in for the host's notification store, kept in memory: one open notification per type and key.
package org.graylog2.notifications;

import jakarta.inject.Singleton;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NotificationService {
    private static final Logger LOG = LoggerFactory.getLogger(NotificationService.class);

    private final List<Notification> notifications = new ArrayList<>();

    public Notification buildNow() {
        return new Notification();
    }

    /** Stores the notification unless one of the same type and key is open; tells whether it was stored. */
    public synchronized boolean publishIfFirst(Notification notification) {
        if (notifications.stream().anyMatch(n -> n.sameAs(notification.getType(), notification.getKey()))) {
            return false;
        }
        notifications.add(notification);
        LOG.info("Notification {} ({}) published", notification.getType(), notification.getSeverity());
        return true;
    }

    public synchronized boolean fixed(Notification.Type type, String key) {
        return notifications.removeIf(n -> n.sameAs(type, key));
    }

    public synchronized int destroyAllByType(Notification.Type type) {
        final int before = notifications.size();
        notifications.removeIf(n -> n.getType() == type);
        return before - notifications.size();
    }

    public synchronized List<Notification> all() {
        return List.copyOf(notifications);
    }
}
