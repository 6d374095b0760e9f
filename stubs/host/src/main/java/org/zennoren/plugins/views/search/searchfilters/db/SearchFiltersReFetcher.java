// Stand-in for the host's re-fetching of stored search filters; it is off, as the host's stored filters aren't kept here.
package org.zennoren.plugins.views.search.searchfilters.db;

import java.util.List;

import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

public class SearchFiltersReFetcher {
    public boolean turnedOn() {
        return false;
    }

    public List<UsedSearchFilter> reFetch(List<UsedSearchFilter> filters) {
        return filters;
    }
}
