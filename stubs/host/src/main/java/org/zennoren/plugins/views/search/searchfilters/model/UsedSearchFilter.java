// Stand-in for the host's search filter as a search or rule uses it: a stored filter by id, or an inline query.
package org.zennoren.plugins.views.search.searchfilters.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public record UsedSearchFilter(@JsonProperty("id") @Nullable String id,
                               @JsonProperty("query_string") @Nullable String queryString) {
}
