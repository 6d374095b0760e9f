// Stand-in for the host's pivot search type: rows grouped by buckets with series per row.
package org.zennoren.plugins.views.search.searchtypes.pivot;

import java.util.List;

import org.zennoren.plugins.views.search.SearchType;

public record Pivot(String id, List<BucketSpec> rowGroups, boolean rollup, List<SeriesSpec> series) implements SearchType {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String id;
        private List<BucketSpec> rowGroups = List.of();
        private boolean rollup;
        private List<SeriesSpec> series = List.of();

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder rowGroups(BucketSpec... rowGroups) {
            this.rowGroups = List.of(rowGroups);
            return this;
        }

        public Builder rollup(boolean rollup) {
            this.rollup = rollup;
            return this;
        }

        public Builder series(SeriesSpec... series) {
            this.series = List.of(series);
            return this;
        }

        public Pivot build() {
            return new Pivot(id, rowGroups, rollup, series);
        }
    }
}
