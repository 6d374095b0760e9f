// Stand-in for the host's JSON page response: the list under its key plus the pagination facts.
package org.graylog2.rest.models;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.graylog2.database.PaginatedList;

public class PaginatedResponse<T> {
    private final String listKey;
    private final PaginatedList<T> paginatedList;

    private PaginatedResponse(String listKey, PaginatedList<T> paginatedList) {
        this.listKey = listKey;
        this.paginatedList = paginatedList;
    }

    public static <T> PaginatedResponse<T> create(String listKey, PaginatedList<T> paginatedList) {
        return new PaginatedResponse<>(listKey, paginatedList);
    }

    @JsonValue
    public Map<String, Object> jsonValue() {
        final Map<String, Object> value = new LinkedHashMap<>();
        value.put(listKey, List.copyOf(paginatedList));
        value.put("total", paginatedList.pagination().total());
        value.put("count", paginatedList.pagination().count());
        value.put("page", paginatedList.pagination().page());
        value.put("per_page", paginatedList.pagination().perPage());
        paginatedList.grandTotal().ifPresent(grandTotal -> value.put("grand_total", grandTotal));
        return value;
    }
}
