// Stand-in for the host's settings of a message search: query, time range, filter, limit and offset.
package org.graylog2.indexer.searches;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record SearchesConfig(String query, TimeRange range, String filter, int limit, int offset) {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String query;
        private TimeRange range;
        private String filter;
        private int limit;
        private int offset;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder range(TimeRange range) {
            this.range = range;
            return this;
        }

        public Builder filter(String filter) {
            this.filter = filter;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Unset properties stay null or zero in this stub, while the host's generated builder
         * throws when a required one, such as the query or range, is missing.
         */
        public SearchesConfig build() {
            return new SearchesConfig(query, range, filter, limit, offset);
        }
    }
}
