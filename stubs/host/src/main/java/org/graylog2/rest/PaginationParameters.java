// Stand-in for the host's paging query parameters of list endpoints.
package org.graylog2.rest;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

public class PaginationParameters {
    @QueryParam("page")
    @DefaultValue("1")
    private int page = 1;

    @QueryParam("per_page")
    @DefaultValue("50")
    private int perPage = 50;

    @QueryParam("query")
    @DefaultValue("")
    private String query = "";

    /**
     * Sorting defaults to last_known_stream_title in this stub; the host's parameters default to
     * title.
     */
    @QueryParam("sort")
    @DefaultValue("last_known_stream_title")
    private String sortBy = "last_known_stream_title";

    @QueryParam("order")
    @DefaultValue("asc")
    private String order = "asc";

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public String getQuery() {
        return query;
    }

    public String getSortBy() {
        return sortBy;
    }

    public String getOrder() {
        return order;
    }
}
