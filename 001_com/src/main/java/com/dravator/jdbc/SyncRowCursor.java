package com.dravator.jdbc;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.dravator.metrics.QueryMetrics;
import com.dravator.util.CompletableFutures;
import com.dravator.util.Row;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Synchronous cursor over asynchronously delivered row batches. The end of data is marked by a
 * data end marker (DEM) row inside a batch, and position is the absolute row index across all
 * batches.
 */
public final class SyncRowCursor {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /**
     * Sentinel compared by identity, so the cursor is uninitialized until the first batch arrives,
     * even if that batch is empty.
     */
    private static final List<Row> NULL_BATCH = Collections.emptyList();
    private static final long DEM_NOT_FOUND = -1L;

    private final AsyncIterator<CompletableFutures.SQLResult<List<Row>>> batchingQueue;
    private final String queryId;
    private List<Row> currBatch;
    private Optional<QueryMetrics> metrics;
    private Optional<SQLException> exception;
    private Optional<SQLException> interruptReason;
    private long firstRowInBatch;

    // Index of the current row across all batches; -1 before the first row when peeking
    private long position;
    private StopReason stopReason;
    private long demPosition;

    enum StopReason {
        NONE, EOF, EXCEPTION
    }

    public static enum CursorMode {
        PEEK, ADVANCE
    }

    SyncRowCursor(final AsyncIterator<CompletableFutures.SQLResult<List<Row>>> batchingQueue, final String queryId,
            final Optional<QueryMetrics> metrics) {
        // Empty batches hold no rows and no marker, so the cursor skips them.
        this.batchingQueue = batchingQueue.filter(b -> b.isException() || !b.orElseThrow().isEmpty());
        this.queryId = queryId;
        this.metrics = metrics;
        this.currBatch = NULL_BATCH;
        this.exception = Optional.empty();
        this.interruptReason = Optional.empty();
        this.firstRowInBatch = 0;
        this.position = 0;
        this.demPosition = DEM_NOT_FOUND;
        this.stopReason = StopReason.NONE;
    }

    /**
     * @return the reason the cursor has stopped or {@link StopReason#NONE} if
     *         it has not stopped yet.
     */
    StopReason stopReason() {
        return stopReason;
    }

    /**
     * @return the failure reason, if one occurred while pulling results
     */
    Optional<SQLException> getException() {
        return exception;
    }

    /**
     * @return the interrupt reason, if the result set was terminated unexpectedly
     */
    Optional<SQLException> getInterruptReason() {
        return interruptReason;
    }

    /**
     * Supplies the reason the result set was closed before seeing EOF, if one
     * exists.
     */
    void onInterruptConsumer(SQLException interruptReason) {
        this.interruptReason = Optional.of(interruptReason);
    }

    private void fuse(StopReason reason) {
        stopReason = reason;
    }

    boolean isInitialized() {
        // Identity comparison: only the sentinel instance counts as uninitialized.
        return this.currBatch != NULL_BATCH;
    }

    // Returns the desired index. 0 for the first row and 1 for the second row etc.
    public long position() {
        return this.position;
    }

    // Returns the index in the batch list of the desired row.
    int batchIndex() {
        // Position minus the absolute index of the batch's first row; e.g. position 1005 with
        // firstRowInBatch 1000 gives index 5. In PEEK mode before the first row this is -1.
        return (int) (this.position - this.firstRowInBatch);
    }

    int lastBatchIndex() {
        return this.currBatch.size() - 1;
    }

    boolean isBeforeLastInBatch() {
        return position < firstRowInBatch + lastBatchIndex();
    }

    boolean anyRowsFound() {
        // Position 0 counts as no rows found, even when the cursor sits on the first row.
        return position > 0;
    }

    Row lastRowInBatch() {
        return this.currBatch.get(lastBatchIndex());
    }

    /**
     * No bounds or state checks; callers must know the cursor is on a row.
     */
    public Row rowUnsafe() {
        return rowUnsafe(0);
    }

    Row rowUnsafe(int offset) {
        return this.currBatch.get(batchIndex() + offset);
    }

    Row peekRowUnsafe() {
        return rowUnsafe(1);
    }

    Optional<Row> peekNext() throws SQLException {
        if (exception.isPresent()) {
            // A recorded failure is rethrown on every access after it occurs.
            throw exception.orElseThrow(IllegalStateException::new);
        }
        if (!isInitialized()) {
            throw SQLStates.CURSOR_NOT_ON_ROW.clone();
        } else {
            if (batchIndex() + 1 >= currBatch.size()) {
                return Optional.empty();
            }
            return Optional.of(this.currBatch.get(batchIndex() + 1));
        }
    }

    /**
     * Retrieve the row pointed to by this cursor.
     * 
     * @return current row
     * @throws SQLException
     */
    Row row() throws SQLException {
        if (exception.isPresent()) {
            throw exception.orElseThrow(IllegalStateException::new);
        }
        if (!isInitialized()) {
            throw SQLStates.CURSOR_NOT_ON_ROW.clone();
        } else {
            return rowUnsafe();
        }
    }

    /**
     * Moves the cursor to the next row from the current position. Utilizing DEM,
     * this will return false once the data end marker is reached.
     * 
     * @return true if the cursor is on a row, false at EOF
     * @throws SQLException if retrieving the rows failed
     */
    public boolean next(CursorMode mode) throws SQLException {
        // First call: the fetch itself sets position to 0 in ADVANCE mode or -1 in PEEK mode.
        if (!isInitialized()) {
            boolean notEOF = awaitNextBatch(mode);
            // Check for exceptions and propagate
            if (exception.isPresent()) {
                throw exception.orElseThrow(IllegalStateException::new);
            }
            if (!notEOF)
                fuse(StopReason.EOF);
            return notEOF;
        } else {
            // Before the DEM is seen, demPosition is -1, so nextIsDEM is true at position -2 and
            // currIsDEM at -1. The position >= 0 guard keeps a PEEK cursor at -1 from ending
            // early.
            boolean currIsDEM = position == demPosition;
            boolean nextIsDEM = position == demPosition - 1;

            // We aren't at the start of the array of batches, and we've run into EOF.
            if (position >= 0 && (currIsDEM || nextIsDEM)) {
                fuse(StopReason.EOF);
                return false;
            }

            // We are at / about to go out of bounds for the current batch.
            if ((batchIndex() + 1) > lastBatchIndex()) {
                if (stopReason != StopReason.NONE)
                    return false;
            } else {
                if (mode == CursorMode.ADVANCE)
                    position += 1;
                // Stepping onto the DEM row is EOF; the marker is never exposed as data.
                if (position == demPosition) {
                    fuse(StopReason.EOF);
                    return false;
                } else {
                    return true;
                }
            }

            // fetchNextBatch moves firstRowInBatch forward, so incrementing position afterwards
            // puts it on the new batch's first row.
            boolean notEOF = awaitNextBatch(mode);

            // Check for exceptions and propagate
            if (exception.isPresent()) {
                throw exception.orElseThrow(IllegalStateException::new);
            }

            if (mode == CursorMode.ADVANCE)
                position += 1;
            return notEOF;
        }
    }

    /**
     * Waits until another batch is available. This function may be invoked if the
     * cursor needs
     * to advance and is positioned at the end of the current batch.
     * 
     * @return true an additional batch is available, or false if EOF is reached
     * @throws SQLException if the underlying promise contained an exception, it
     *                      will be rethrown here.
     */
    private boolean awaitNextBatch(CursorMode mode) throws SQLException {
        // Absolute index of the first row expected in the next batch; used only for logging.
        final long batchId = firstRowInBatch + currBatch.size();

        LOGGER.log(Level.FINE,
                () -> String.format("[%s] Waiting for additional rows (%s), %s", queryId, batchId, this));

        boolean[] notEOF = { false };
        Throwable[] error = { null };

        // Blocks the caller until the asynchronous fetch completes. Counting down in finally
        // ensures the wait ends even if logging throws.
        CountDownLatch latch = new CountDownLatch(1);
        long startTime = System.currentTimeMillis();
        fetchNextBatch(mode).whenComplete((res, ex) -> {
            try {
                if (ex != null) {
                    LOGGER.log(Level.WARNING, ex, () -> String.format(
                            "[%s] Uncaught exception while retrieving additional rows (%s), %s", queryId, batchId, this));
                    error[0] = ex;
                } else {
                    notEOF[0] = res;
                    if (!notEOF[0]) {
                        LOGGER.log(Level.FINE,
                                () -> String.format("[%s] No additional rows, EOF reached, %s", queryId, this));
                    } else {
                        LOGGER.log(Level.FINEST, () -> String.format("[%s] Rows [%d-%d] now available, %s", queryId,
                                firstRowInBatch, (firstRowInBatch + (currBatch.size() - 1)), this));
                    }
                }
            } finally {
                metrics.ifPresent(m -> {
                    long endTime = System.currentTimeMillis();
                    m.cursorPosition.setValue(position);
                    m.cursorWaitTime.incValue(endTime - startTime);
                });
                latch.countDown();
            }
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            LOGGER.log(Level.WARNING, e, () -> String.format(
                    "[%s] Interrupted while waiting for additional rows (%s), %s", queryId, batchId, this));
            // Restore interrupt state
            Thread.currentThread().interrupt();
            throw SQLStates.newGenericException(new Exception("SyncRowCursor interrupted", e));
        }

        if (error[0] != null) {
            throw CompletableFutures.SQLResult.failOrMarshal(error[0]).getException();
        }

        return notEOF[0];
    }

    /**
     * Fetches the batch following the current one, if one exists. If the
     * underlying queue is closed before any DEM is received, the interrupt reason
     * or an UNEXPECTED_EOF exception is recorded instead.
     */
    private CompletionStage<Boolean> fetchNextBatch(CursorMode mode) {
        return batchingQueue.nextStage().thenApply(endOrResult -> {
            if (endOrResult.isLeft()) {
                if (demPosition != DEM_NOT_FOUND) {
                    // Queue end after the DEM is a normal EOF.
                    return false;
                } else {
                    // Hit EOF before getting to the DEM. This could also indicate the
                    // result set was interrupted, so forward the error if one was set.
                    SQLException reason = interruptReason.orElseGet(
                            () -> SQLStates.UNEXPECTED_EOF.cloneAndSpecify("Result set queue terminated before DEM received"));
                    this.exception = Optional.of(reason);
                    fuse(StopReason.EXCEPTION);
                    // Returns true so callers do not see EOF; next() checks the recorded exception
                    // first and throws it.
                    return true;
                }
            }

            CompletableFutures.SQLResult<List<Row>> nextBatchOrEx = endOrResult.right().orElseThrow(IllegalStateException::new);
            if (nextBatchOrEx.isException()) {
                this.exception = Optional.of(nextBatchOrEx.getException());
                fuse(StopReason.EXCEPTION);
                return true;
            }

            List<Row> batch = nextBatchOrEx.orElseThrow();

            if (currBatch == NULL_BATCH) {
                if (mode == CursorMode.ADVANCE) {
                    position = 0;
                } else {
                    position = -1;
                }
            } else {
                // Must run before the DEM check below so that demPosition is computed in absolute
                // indices.
                firstRowInBatch += currBatch.size();
            }

            // Only the last row of a batch is checked for the marker. An empty batch would make
            // get(-1) throw, so the constructor filters empty batches out.
            if (batch.get(batch.size() - 1).isDataEndMarker()) {
                // E.g. a batch of 10 starting at row 20 with the marker last gives demPosition 29.
                demPosition = firstRowInBatch + (batch.size()) - 1;
            }

            currBatch = nextBatchOrEx.orElseThrow();

            // False only when the new batch starts with the DEM
            return firstRowInBatch != demPosition;
        });
    }

    @Override
    public String toString() {
        return String.format(
                "RowCursor [init=%s, firstRowInBatch=%d, position=%d, demPosition=%d, currBatchSize=%s, failReason=%s, interruptReason=%s]",
                isInitialized(), firstRowInBatch, position, demPosition, currBatch.size(), exception,
                interruptReason);
    }
}
