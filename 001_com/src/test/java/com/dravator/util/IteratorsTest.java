/*
 * Tests the fan-in queue that merges row batches from numbered streams and hands them out one at a
 * time by sequence number. Each send must carry a permit from acquirePermit, and the removal
 * callback hands it back once the batch leaves the queue. Streams are registered with init before
 * they send, terminate closes input, and nextStage yields rows until it returns End. The cases
 * cover ordering across two streams, a request made before any stream exists, and an error that
 * overtakes queued batches and shuts every stream.
 */
package com.dravator.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.ibm.asyncutil.util.Either;
import com.dravator.jdbc.DataEndMarker;
import com.dravator.util.CompletableFutures.SQLResult;
import com.dravator.util.Iterators.LazyFanInPriorityQueue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class IteratorsTest {
    private final AtomicInteger removed = new AtomicInteger();
    /**
     * The removal callback counts removed batches and releases each batch's permit, so the permits
     * taken in send are returned.
     */
    private final LazyFanInPriorityQueue queue = new LazyFanInPriorityQueue(2, 8, SortMode.SORTED, "q",
            added -> { }, (item, permit) -> {
                removed.incrementAndGet();
                permit.releasePermit();
            }, Executors.commonPool());

    /**
     * The sequence number set on the batch summary is what the queue orders output by.
     */
    private static SQLResult<RowBatch> batch(final long seq, final Row... rows) {
        final RowBatch batch = new RowBatch(new ArrayList<>(List.of(rows)));
        batch.getSummary().setSequenceNumber(seq);
        return SQLResult.success(batch);
    }

    private static Row row(final Object value) {
        return Row.create(List.of(value));
    }

    private Either<AsyncIterator.End, SQLResult<List<Row>>> next() {
        return queue.nextStage().toCompletableFuture().join();
    }

    private void send(final int stream, final SQLResult<RowBatch> item) {
        // Takes a permit before each send; send must return true, meaning the queue accepted the
        // batch.
        assertTrue(queue.send(stream, item, queue.acquirePermit().toCompletableFuture().join()));
    }

    @Test
    void batchesFromSeveralStreamsComeOutInSequenceOrder() {
        queue.init(0);
        queue.init(1);
        send(0, batch(2, row("b")));
        send(1, batch(1, row("a")));
        send(0, batch(4, row("d"), DataEndMarker.row()));
        send(1, batch(3, row("c")));
        queue.terminate();

        final List<Object> values = new ArrayList<>();
        // Reads until the Either turns Left, which is the queue's End after terminate.
        for (Either<AsyncIterator.End, SQLResult<List<Row>>> n = next(); n.isRight(); n = next()) {
            // A data end marker row is recorded as "DEM"; any other row contributes its first
            // cell.
            n.right().get().orElseThrow().forEach(r -> values.add(r.isDataEndMarker() ? "DEM" : r.left().get().get(0)));
        }
        // Sequence numbers 1 to 4 alternate between the streams, so output interleaves them as a,
        // b, c, d, with the marker last.
        assertEquals(List.of("a", "b", "c", "d", "DEM"), values);
        // Four batches left the queue, so the removal callback ran four times.
        assertEquals(4, removed.get());
    }

    @Test
    void aRequestBeforeAnyStreamIsInitializedGetsTheFirstBatchOfALaterStream() {
        final LazyFanInPriorityQueue sameThread = new LazyFanInPriorityQueue(2, 8, SortMode.SORTED, "q",
                added -> { }, (item, permit) -> permit.releasePermit(), Runnable::run);
        // The request is made before any stream is initialised and stays pending until stream 1
        // sends.
        final var first = sameThread.nextStage().toCompletableFuture();
        sameThread.init(1);
        assertTrue(sameThread.send(1, batch(1, row("a"), DataEndMarker.row()),
                sameThread.acquirePermit().toCompletableFuture().join()));
        sameThread.terminate();
        assertEquals("a", first.join().right().get().orElseThrow().get(0).left().get().get(0));
    }

    @Test
    void anErrorComesFirstAndEndsEveryStream() {
        queue.init(0);
        queue.init(1);
        send(0, batch(2, row("b")));
        send(1, SQLResult.fail(new SQLException("broken")));

        // The failure from stream 1 comes out first although stream 0's batch 2 was queued before
        // it.
        final SQLResult<List<Row>> first = next().right().get();
        assertTrue(first.isException());
        assertEquals("broken", first.getException().getMessage());
        // After the error both streams refuse further batches and send returns false; the no-op
        // permit is passed since none is acquired.
        assertFalse(queue.send(0, batch(3, row("c")), () -> { }));
        assertFalse(queue.send(1, batch(1, row("a")), () -> { }));
    }
}
