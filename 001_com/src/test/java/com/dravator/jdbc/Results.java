/*
 * Maps each column name to its position and type and each position back to its name. It then wraps
 * the rows, followed by the data end marker, as one successful batch in a single-element async
 * iterator, using the fixed strings "q" and "db".
 */
package com.dravator.jdbc;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.dravator.metrics.QueryMetrics;
import com.dravator.util.CompletableFutures.SQLResult;
import com.dravator.util.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Builds result sets the way the driver does: from one batch of rows ending in the data end marker. */
public final class Results {
    /**
     * cols and types are read by the same index, so a types list shorter than cols throws
     * IndexOutOfBoundsException. A duplicate column name keeps its last position and type in the
     * name-keyed maps.
     */
    public static XGResultSet of(final List<String> cols, final List<String> types, final Optional<QueryMetrics> metrics,
            final List<List<Object>> rows) {
        final Map<String, Integer> cols2Pos = new HashMap<>();
        final TreeMap<Integer, String> pos2Cols = new TreeMap<>();
        final Map<String, String> cols2Types = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            cols2Pos.put(cols.get(i), i);
            pos2Cols.put(i, cols.get(i));
            cols2Types.put(cols.get(i), types.get(i));
        }
        final List<Row> batch = new ArrayList<>();
        rows.forEach(r -> batch.add(Row.create(r)));
        // The marker always closes the batch, even when rows is empty, so the result set sees a
        // normal end.
        batch.add(DataEndMarker.row());
        return new XGResultSet(AsyncIterator.once(SQLResult.success(batch)), "q",
                new XGResultSetMetaData(cols2Pos, pos2Cols, cols2Types, "db"), metrics);
    }
}
