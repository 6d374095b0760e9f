// Stand-in for the host's notification handler type; its Config names a notification an event definition sends.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

public interface EventNotificationHandler {
    record Config(@JsonProperty("notification_id") String notificationId) {
        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private String notificationId;

            public Builder notificationId(String notificationId) {
                this.notificationId = notificationId;
                return this;
            }

            public Config build() {
                return new Config(notificationId);
            }
        }
    }
}
