// Stand-in for the host's notification settings of an event definition: grace period and message backlog.
package org.zennoren.events.notifications;

import com.fasterxml.jackson.annotation.JsonProperty;

public record EventNotificationSettings(@JsonProperty("grace_period_ms") long gracePeriodMs,
                                        @JsonProperty("backlog_size") int backlogSize) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long gracePeriodMs;
        private int backlogSize;

        public Builder gracePeriodMs(long gracePeriodMs) {
            this.gracePeriodMs = gracePeriodMs;
            return this;
        }

        public Builder backlogSize(int backlogSize) {
            this.backlogSize = backlogSize;
            return this;
        }

        public EventNotificationSettings build() {
            return new EventNotificationSettings(gracePeriodMs, backlogSize);
        }
    }
}
