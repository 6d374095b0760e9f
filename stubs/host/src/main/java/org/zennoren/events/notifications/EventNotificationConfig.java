// Stand-in for the host's type of event notification settings.
package org.zennoren.events.notifications;

public interface EventNotificationConfig {
}
