// Stand-in for the host's sort direction of REST queries.
package org.graylog2.rest.models;

import com.mongodb.client.model.Sorts;

import org.bson.conversions.Bson;

public enum SortOrder {
    ASCENDING, DESCENDING;

    public Bson toBsonSort(String field) {
        return this == ASCENDING ? Sorts.ascending(field) : Sorts.descending(field);
    }
}
