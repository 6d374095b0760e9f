/*
 * Gives SyncRowCursor a fixed sequence of row batches through an async iterator and checks what
 * next(ADVANCE) produces. Rows flow across batch borders until the data end marker, and empty
 * batches are passed over. A SQLException is raised when input ends before the marker or when a
 * batch has failed.
 */
package com.dravator.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.dravator.jdbc.SyncRowCursor.CursorMode;
import com.dravator.util.CompletableFutures.SQLResult;
import com.dravator.util.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class SyncRowCursorTest {
    @SafeVarargs
    private static SyncRowCursor cursor(final SQLResult<List<Row>>... batches) {
        // Each varargs result becomes one batch, in the order given.
        return new SyncRowCursor(AsyncIterator.fromIterator(List.of(batches).iterator()), "q", Optional.empty());
    }

    private static SQLResult<List<Row>> rows(final Row... rows) {
        return SQLResult.success(List.of(rows));
    }

    @Test
    void iteratesRowsAcrossBatchesUntilTheDataEndMarker() throws SQLException {
        final SyncRowCursor cursor = cursor(rows(Row.create(List.of(1)), Row.create(List.of(2))),
                rows(Row.create(List.of(3)), DataEndMarker.row()));
        final List<Object> values = new ArrayList<>();
        // next returns true while a column row is current. rowUnsafe().left() is that row's value
        // list, and get(0) is its only column.
        while (cursor.next(CursorMode.ADVANCE)) {
            values.add(cursor.rowUnsafe().left().get().get(0));
        }
        assertEquals(List.of(1, 2, 3), values);
        // Once the marker has been reached, a further advance keeps returning false instead of
        // throwing.
        assertFalse(cursor.next(CursorMode.ADVANCE));
    }

    @Test
    void emptyBatchesAreSkipped() throws SQLException {
        // The first and third batches are empty. The cursor moves past them to rows 1 and 2
        // without reporting an end early.
        final SyncRowCursor cursor = cursor(rows(), rows(Row.create(List.of(1))), rows(),
                rows(Row.create(List.of(2)), DataEndMarker.row()));
        final List<Object> values = new ArrayList<>();
        while (cursor.next(CursorMode.ADVANCE)) {
            values.add(cursor.rowUnsafe().left().get().get(0));
        }
        assertEquals(List.of(1, 2), values);
    }

    @Test
    void endOfInputBeforeTheMarkerOrAFailedBatchThrows() throws SQLException {
        final SyncRowCursor early = cursor(rows(Row.create(List.of(1))));
        assertTrue(early.next(CursorMode.ADVANCE));
        // The only batch ends without a marker, so the second advance fails with the
        // UNEXPECTED_EOF state.
        final SQLException eof = assertThrows(SQLException.class, () -> early.next(CursorMode.ADVANCE));
        assertEquals(SQLStates.UNEXPECTED_EOF.getSqlState(), eof.getSQLState());

        final SyncRowCursor failed = cursor(SQLResult.fail(new SQLException("lost", "08000")));
        // A failed batch's own SQL state, 08000, reaches the caller.
        assertEquals("08000", assertThrows(SQLException.class, () -> failed.next(CursorMode.ADVANCE)).getSQLState());
    }
}
