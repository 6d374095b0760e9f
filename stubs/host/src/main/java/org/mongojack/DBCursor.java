// Stand-in for the legacy mongojack 2 cursor (gone from mongojack 4).
package org.mongojack;

import com.mongodb.client.FindIterable;

import java.util.ArrayList;
import java.util.List;

public class DBCursor<T> {
    private final FindIterable<T> iterable;

    DBCursor(FindIterable<T> iterable) {
        this.iterable = iterable;
    }

    public List<T> toArray() {
        return iterable.into(new ArrayList<>());
    }
}
