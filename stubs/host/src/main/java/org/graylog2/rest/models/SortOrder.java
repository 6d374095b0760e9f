// Stand-in for the host's sort direction of REST queries.
package org.graylog2.rest.models;

import com.mongodb.client.model.Sorts;

import org.bson.conversions.Bson;

public enum SortOrder {
    ASCENDING, DESCENDING;

    /** The direction of a REST query parameter: "desc" (any case) is descending, anything else ascending. */
    public static SortOrder fromString(String order) {
        return "desc".equalsIgnoreCase(order) ? DESCENDING : ASCENDING;
    }

    public Bson toBsonSort(String field) {
        return this == ASCENDING ? Sorts.ascending(field) : Sorts.descending(field);
    }
}
