// Stand-in for the host's parameters of an event search: time range, query, filter, page and sort.
package org.zennoren.events.search;

import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;

public record EventsSearchParameters(TimeRange timerange, String query, EventsSearchFilter filter, int page, int perPage,
                                     String sortBy, SortDirection sortDirection, String sortUnmappedType) {
    public enum SortDirection {
        ASC, DESC
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return builder().timerange(timerange).query(query).filter(filter).page(page).perPage(perPage)
                .sortBy(sortBy).sortDirection(sortDirection).sortUnmappedType(sortUnmappedType);
    }

    public static class Builder {
        private TimeRange timerange;
        private String query = "";
        private EventsSearchFilter filter = EventsSearchFilter.builder().build();
        private int page = 1;
        private int perPage = 10;
        private String sortBy = "timestamp";
        private SortDirection sortDirection = SortDirection.DESC;
        private String sortUnmappedType;

        public Builder timerange(TimeRange timerange) {
            this.timerange = timerange;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder filter(EventsSearchFilter filter) {
            this.filter = filter;
            return this;
        }

        public Builder page(int page) {
            this.page = page;
            return this;
        }

        public Builder perPage(int perPage) {
            this.perPage = perPage;
            return this;
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public Builder sortDirection(SortDirection sortDirection) {
            this.sortDirection = sortDirection;
            return this;
        }

        public Builder sortUnmappedType(String sortUnmappedType) {
            this.sortUnmappedType = sortUnmappedType;
            return this;
        }

        public EventsSearchParameters build() {
            return new EventsSearchParameters(timerange, query, filter, page, perPage, sortBy, sortDirection, sortUnmappedType);
        }
    }
}
