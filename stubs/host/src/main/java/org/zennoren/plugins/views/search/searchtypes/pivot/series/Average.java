// Stand-in for the host's pivot series "avg" of a field.
package org.zennoren.plugins.views.search.searchtypes.pivot.series;

import org.zennoren.plugins.views.search.searchtypes.pivot.SeriesSpec;

public record Average(String id, String field) implements SeriesSpec {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private String field;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        public Average build() {
            return new Average(id, field);
        }
    }
}
