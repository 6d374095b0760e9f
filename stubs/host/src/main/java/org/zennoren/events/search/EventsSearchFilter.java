// Stand-in for the host's filter of event searches: whether alerts are included, left out or searched alone.
package org.zennoren.events.search;

public record EventsSearchFilter(Alerts alerts) {
    public enum Alerts {
        INCLUDE, EXCLUDE, ONLY
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Alerts alerts = Alerts.INCLUDE;

        public Builder alerts(Alerts alerts) {
            this.alerts = alerts;
            return this;
        }

        public EventsSearchFilter build() {
            return new EventsSearchFilter(alerts);
        }
    }
}
