// Stand-in for the legacy mongojack 2 cursor (gone from mongojack 4).
package org.mongojack;

import com.mongodb.client.FindIterable;

import org.bson.conversions.Bson;

import java.util.ArrayList;
import java.util.List;

/**
 * This cursor offers only sort, skip, limit and toArray, while the mongojack 2 cursor could also
 * be iterated.
 */
public class DBCursor<T> {
    private final FindIterable<T> iterable;

    DBCursor(FindIterable<T> iterable) {
        this.iterable = iterable;
    }

    public DBCursor<T> sort(Bson sort) {
        return new DBCursor<>(iterable.sort(sort));
    }

    public DBCursor<T> skip(int skip) {
        return new DBCursor<>(iterable.skip(skip));
    }

    public DBCursor<T> limit(int limit) {
        return new DBCursor<>(iterable.limit(limit));
    }

    public List<T> toArray() {
        return iterable.into(new ArrayList<>());
    }
}
