/*
 * Copies every row of an XGResultSet cursor into delimited text files, switching to a new writer
 * whenever the per-file row limit is reached. Each open file holds an AsyncEpoch token that is
 * released only when its stream reports closed, so extract can block on terminating the epoch
 * until every asynchronous close has finished. Failures from the row loop, from closing writers
 * and from close callbacks are collected in a shared deque. checkAndThrow turns them into one
 * IOException before each new file is opened and once more after all handles close.
 */
package com.dravator.cli.extract;

import com.ibm.asyncutil.locks.AsyncEpoch;
import com.ibm.asyncutil.util.StageSupport;
import com.dravator.jdbc.SyncRowCursor;
import com.dravator.jdbc.XGResultSet;
import com.dravator.util.CompletableFutures;

import java.io.IOException;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Deque;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WriteThroughResultSetExtractor extends ResultSetExtractor {

    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    /**
     * Keyed by file index; an entry is removed when that file's close begins, so a second close of
     * the same handle does nothing.
     */
    private final Map<Integer, AsyncEpoch.EpochToken> openHandles;
    private final AsyncEpoch openEpoch;
    /**
     * Concurrent because close callbacks may append from whichever thread completes the stream.
     */
    private final Deque<Throwable> delayedExceptions;

    private int currentRowInFile = 0;

    public WriteThroughResultSetExtractor(ExtractConfiguration config) {
        super(config);
        this.openHandles = new ConcurrentHashMap<>();
        this.openEpoch = AsyncEpoch.newUncontendedEpoch();
        this.delayedExceptions = new ConcurrentLinkedDeque<>();
    }

    @Override
    public void extract(final ResultSet resultSet, final ResultSetMetaData resultSetMetaData)
            throws IllegalStateException, IOException, SQLException {
        boolean success = true;
        final XGResultSet rs = (XGResultSet) resultSet;
        parseHeader(resultSetMetaData);

        int fileIndex = 0;
        final Integer maxRowsPerFile = extractConfig.getMaxRowsPerFile();
        RecordExtractorFactory.WriterHandle currentWriter = newWriter(fileIndex++);
        // Overrides the zero set by newWriter so the first file spends one slot on the header;
        // with maxRowsPerFile 3 the first file rolls over after 2 data rows, and later files after
        // 3.
        currentRowInFile = (extractConfig.getHeaderMode() == ExtractConfiguration.HeaderMode.FIRST_FILE) ? 1 : 0;
        try {
            LOGGER.info("Starting extract");
            SyncRowCursor cursor = rs.getCursor();
            while (true) {
                if (!cursor.next(SyncRowCursor.CursorMode.ADVANCE)) {
                    break;
                }
                // Checked before writing, so a new file is opened only when another row exists; a
                // null limit keeps everything in one file.
                if (maxRowsPerFile != null && currentRowInFile == maxRowsPerFile) {
                    closeWriter(currentWriter);
                    currentWriter = newWriter(fileIndex++);
                }
                String row = unpack(cursor.rowUnsafe());
                Writer unformattedSink = currentWriter.getUnformattedSink();
                unformattedSink.append(row);
                unformattedSink.append(extractConfig.getRecordDelimiter());
                ++currentRowInFile;
                extractConfig.getMetrics().ifPresent(m -> m.rowsWritten.incValue(1));
            }
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Caught exception, stopping extract", t);
            success = false;
            delayedExceptions.add(t);
        } finally {
            closeWriter(currentWriter);
        }
        try {
            LOGGER.info("Waiting for all file handles to close");
            // Terminating the epoch first ensures every close callback has queued its error before
            // checkAndThrow reads the deque.
            awaitAllHandlesClosed();
            checkAndThrow();
        } catch (IOException e) {
            success = false;
            throw e;
        } finally {
            if (extractConfig.getMetrics().isPresent()) {
                ExtractMetrics m = extractConfig.getMetrics().orElseThrow(IllegalStateException::new);
                LOGGER.info(String.format("Completed extract%s, numSeconds=%s, numRows=%s, numFiles=%d, numBytes=%d, "
                                + "compressionRatio=%s",
                        success ? "" : " (F)",
                        m.timeElapsed.get() / 1000, m.rowsWritten.get(),
                        m.filesWritten.get(), m.getCompressedBytesWritten(),
                        (double) m.getUncompressedBytesWritten() / (double) m.getCompressedBytesWritten()));
            } else {
                LOGGER.info(String.format("Completed extract%s",
                        success ? "" : " (F)"));
            }

        }
    }

    private RecordExtractorFactory.WriterHandle newWriter(final int fileIndex) throws IOException {
        try {
            // Refuses to open another file once any earlier failure is queued, which ends the row
            // loop with that error.
            checkAndThrow();
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, () -> String.format("Stopping extract, cause: %s", t.getMessage()));
            throw t instanceof IOException ? (IOException) t : new IOException(t);
        }
        LOGGER.fine(() -> String.format("Opening file %d", fileIndex));
        final RecordExtractorFactory.WriterHandle writer = startNewWriter(fileIndex);
        currentRowInFile = 0;
        extractConfig.getMetrics().ifPresent(m -> m.filesOpen.incValue(1L));
        // enter() yields empty once the epoch has been terminated, and that case throws here.
        openHandles.put(fileIndex, openEpoch.enter().orElseThrow(IllegalStateException::new));
        return writer;
    }

    private void closeWriter(final RecordExtractorFactory.WriterHandle handle) {
        final AsyncEpoch.EpochToken token = openHandles.remove(handle.getIndex());
        // Null when this handle was already closed, e.g. when newWriter fails right after the
        // rollover close and the finally block closes the same writer again.
        if (token == null) {
            return;
        }
        // Copied into a local because the logging lambda needs an effectively final value.
        int rowsWritten = currentRowInFile;
        LOGGER.fine(() -> String.format("Closing file %d. Wrote %d rows", handle.getIndex(), rowsWritten));
        try {
            handle.getWriter().close();
        } catch (IllegalStateException e) {
            // An IllegalStateException from close is recorded by its cause when it has one,
            // otherwise as itself.
            if (e.getCause() != null) {
                delayedExceptions.add(e.getCause());
            } else {
                delayedExceptions.add(e);
            }
        } finally {
            // A handle without a close stage counts as already closed; the token is released only
            // in this callback, so terminate waits for it.
            handle.onStreamClosed().orElseGet(StageSupport::voidStage).whenComplete((ign, ex) -> {
                if (ex != null) {
                    LOGGER.log(Level.WARNING,
                            String.format("Closed file %d exceptionally, cause=%s", handle.getIndex(), ex.getMessage()),
                            ex);
                    delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                } else {
                    LOGGER.fine(() -> String.format("Closed file %d ", handle.getIndex()));
                }
                extractConfig.getMetrics().ifPresent(m -> {
                    m.filesOpen.decValue(1L);
                    m.filesWritten.incValue(1L);
                });
                token.close();
            });

        }
    }

    /**
     * The first queued exception becomes the cause and stays in the deque, so later calls throw
     * again; the rest are attached as suppressed and removed.
     */
    private void checkAndThrow() throws IOException {
        if (!delayedExceptions.isEmpty()) {
            Iterator<Throwable> it = delayedExceptions.iterator();
            Throwable cause = it.next();
            while (it.hasNext()) {
                final Throwable next = it.next();
                // addSuppressed rejects an exception suppressing itself, so the same instance
                // queued twice is skipped.
                if (cause != next) {
                    cause.addSuppressed(next);
                }
                it.remove();
            }
            throw new IOException("Extract failed: " + cause.getMessage(), cause);
        }
    }

    private void awaitAllHandlesClosed() throws IOException {
        try {
            // terminate stops new entries and completes once every token is closed; a failure from
            // blockingGet arrives as SQLException and is rewrapped.
            CompletableFutures.blockingGet(this.openEpoch.terminate().toCompletableFuture());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

}
