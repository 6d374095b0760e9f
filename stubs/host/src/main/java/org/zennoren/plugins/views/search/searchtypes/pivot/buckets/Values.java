// Stand-in for the host's pivot grouping by the values of a field.
package org.zennoren.plugins.views.search.searchtypes.pivot.buckets;

import org.zennoren.plugins.views.search.searchtypes.pivot.BucketSpec;

public record Values(String field, int limit, boolean skipEmptyValues) implements BucketSpec {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String field;
        private int limit;
        private boolean skipEmptyValues;

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder skipEmptyValues() {
            this.skipEmptyValues = true;
            return this;
        }

        public Values build() {
            return new Values(field, limit, skipEmptyValues);
        }
    }
}
