// Stand-in for the host's type of event notifications and their factories.
package org.zennoren.events.notifications;

public interface EventNotification {
    interface Factory<T extends EventNotification> {
        T create();
    }
}
