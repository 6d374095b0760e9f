/*
 * Streams written bytes to an S3 object through an Amazon S3 multipart upload. The constructor
 * blocks until the upload is created. Writes fill a fixed-size pooled buffer, and each full buffer
 * is sent as a numbered part without waiting for the upload to finish. A shared semaphore limits
 * how many parts are in flight, and an epoch token is held by each part until its callback ends.
 * Failures in parts are stored and surface only at close. close sends the last buffer, waits for
 * all parts through the epoch, then completes or aborts the upload. The result is reported through
 * onStreamClosed, not by close itself.
 */
package com.dravator.cli.extract;

import com.ibm.asyncutil.locks.AsyncEpoch;
import com.ibm.asyncutil.locks.AsyncSemaphore;
import com.dravator.util.CompletableFutures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.IllegalReferenceCountException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.Deque;
import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.model.AbortMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompleteMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CompletedMultipartUpload;
import software.amazon.awssdk.services.s3.model.CompletedPart;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadRequest;
import software.amazon.awssdk.services.s3.model.CreateMultipartUploadResponse;
import software.amazon.awssdk.services.s3.model.UploadPartRequest;

public class AsyncS3OutputStream extends OutputStream {
    private static final Logger LOGGER = Logger.getLogger("com.dravator.jdbc");

    protected static final int DEFAULT_BUFFER_SIZE = 10_000_000;

    private final String bucket;
    private final String filePath;
    private final S3AsyncClient s3Client;
    /**
     * Returned by the create request and used in every part, complete and abort request.
     */
    private final String uploadId;
    /**
     * A concurrent set, because upload callbacks add to it from SDK threads; it has no order, so
     * parts are sorted by number at completion.
     */
    private final Set<CompletedPart> completedParts;
    /**
     * Failures from callbacks, from close and from the final request. Any entry here makes close
     * abort the upload.
     */
    private final Deque<Throwable> delayedExceptions;
    /**
     * Each part upload holds a token until its callback finishes. Terminating the epoch waits for
     * those tokens and blocks new uploads.
     */
    private final AsyncEpoch uploadEpoch;
    /**
     * Shared with the caller; a permit is acquired before each part is sent and released in the
     * part's callback.
     */
    private final AsyncSemaphore uploadSemaphore;
    private final ByteBufAllocator partAllocator;

    /**
     * The buffer being filled. It is replaced each time a part is sent and set to null once the
     * stream has closed.
     */
    private ByteBuf currentPart;
    private int partSize;
    /**
     * Incremented only inside the semaphore continuation, so part numbers start at 1 and follow
     * the order in which parts were sent.
     */
    private int numParts;

    private final Optional<ExtractMetrics> metrics;
    private final CompletableFuture<Void> onStreamClosed;

    /**
     * Declared final and left empty, so subclasses cannot add finalization.
     */
    @Override
    protected final void finalize() throws Throwable {}

    public AsyncS3OutputStream(
            S3AsyncClient s3Client,
            final String bucket,
            final String filePath,
            final int uploadPartSize,
            final AsyncSemaphore uploadPartSemaphore,
            final Optional<ExtractMetrics> metrics) throws IOException {
        this.s3Client = s3Client;
        this.bucket = bucket;
        this.filePath = filePath;
        this.partSize = uploadPartSize;
        this.metrics = metrics;
        this.completedParts = ConcurrentHashMap.newKeySet();
        this.delayedExceptions = new ConcurrentLinkedDeque<>();
        this.uploadEpoch = AsyncEpoch.newEpoch();
        this.onStreamClosed = new CompletableFuture<>();
        this.uploadSemaphore = uploadPartSemaphore;
        this.numParts = 0;

        CreateMultipartUploadRequest createReq = CreateMultipartUploadRequest.builder()
            .bucket(bucket)
            .key(filePath)
            .build();
        LOGGER.info(createReq::toString);
        // If creation fails, the epoch is terminated and onStreamClosed fails with the same cause,
        // so a later close returns at once.
        final CompletableFuture<CreateMultipartUploadResponse> createMPU = s3Client.createMultipartUpload(createReq)
            .whenComplete((ign, ex) -> {
                if (ex != null) {
                    LOGGER.severe("Failed opening the Amazon S3 Multi-Part Upload stream, cause="
                            + ex.getMessage());
                    uploadEpoch.terminate().thenAccept(wasOpen -> {
                        if (wasOpen) {
                            onStreamClosed.completeExceptionally(ex);
                        }
                    });
                }
            });
        final CreateMultipartUploadResponse createResponse;
        try {
            // Waits for the create call; a failure comes back as SQLException and is rethrown as
            // IOException.
            createResponse = CompletableFutures.blockingGet(createMPU);
        } catch (SQLException e) {
            throw new IOException(e);
        }
        LOGGER.info(createResponse::toString);
        this.uploadId = createResponse.uploadId();
        
        this.partAllocator = PooledByteBufAllocator.DEFAULT;
        // Initial and maximum capacity are both the part size, so isWritable reports the space
        // left in this part.
        this.currentPart = partAllocator.buffer(this.partSize, this.partSize);
    }

    public CompletionStage<Void> onStreamClosed() {
        return onStreamClosed;
    }

    @Override
    public void write(byte[] byteArray) throws IOException {
        write(byteArray, 0, byteArray.length);
    }

    @Override
    public void write(final byte[] byteArray, final int offset, final int length) throws IOException {
        assertOpen();
        int runningOffset = offset;
        int runningLength = length;
        // While the data does not fit, the rest of the part is filled and sent. With a part size
        // of 10, 7 bytes buffered and 8 written: 3 bytes fill the part, it is sent, and the
        // remaining 5 go into the new buffer.
        while (!currentPart.isWritable(runningLength)) {
            final int spaceRemaining = currentPart.capacity() - currentPart.writerIndex();
            currentPart.writeBytes(byteArray, runningOffset, spaceRemaining);
            flushInternal();
            runningOffset += spaceRemaining;
            runningLength -= spaceRemaining;
        }
        currentPart.writeBytes(byteArray, runningOffset, runningLength);
    }

    @Override
    public void write(int b) throws IOException {
        assertOpen();
        if (!currentPart.isWritable(1)) {
            flushInternal();
        }
        currentPart.writeByte((byte) b);
    }

    @Override
    public synchronized void flush() {
        // Parts are uploaded only when full or when the stream is closed
    }

    private void flushInternal() throws IOException {
        // An empty part is sent only as the first part, so an empty stream still completes with one
        // part, and close after an exact fill does not add a zero-byte part.
        if (currentPart.writerIndex() == 0 && numParts > 0) {
            return;
        }

        // The token is taken before waiting for a permit, so a close that terminates the epoch
        // also waits for this part.
        final AsyncEpoch.EpochToken token = uploadEpoch.enter()
            .orElseThrow(() -> new IllegalStateException("An upload was initiated after the stream was closed"));
        // The continuation runs once a permit is free; it takes the full buffer, starts the upload
        // and installs a new buffer.
        final CompletionStage<Void> readyForNextWrite = uploadSemaphore.acquire()
            .thenAccept(ign -> {
                final long start = System.currentTimeMillis();
                final ByteBuf bufToUpload = currentPart;
                // Incremented here rather than before the permit wait, so only parts that are
                // actually sent get a number.
                final int partNumber = ++numParts;

                final UploadPartRequest header = UploadPartRequest.builder()
                        .bucket(bucket).key(filePath).uploadId(uploadId).partNumber(partNumber).build();
                final AsyncRequestBody body = AsyncRequestBody.fromByteBuffer(bufToUpload.nioBuffer());

                LOGGER.fine(header::toString);
                // This callback runs on SDK threads after the part upload ends, and finishes
                // whatever happened before.
                s3Client.uploadPart(header, body).whenComplete((uploadResponse, ex) -> {
                    try {
                        // A failed part adds no completed part and leaves its error for close,
                        // which will then abort the upload.
                        if (ex != null) {
                            LOGGER.warning(() -> String.format(
                                    "Error uploading part %d, cause: %s",
                                    partNumber,
                                    ex.getMessage()));
                            delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                            metrics.ifPresent(m -> m.mpuPartsOpen.decValue(1));
                            return;
                        }
                        
                        LOGGER.fine(() -> String.format(
                                "partNumber=%d, %s",
                                partNumber,
                                uploadResponse.toString()));
                        final CompletedPart completedPart = CompletedPart.builder()
                            .partNumber(partNumber)
                            .eTag(uploadResponse.eTag())
                            .build();
                        completedParts.add(completedPart);

                        metrics.ifPresent(m -> {
                            m.mpuPartsOpen.decValue(1);
                            m.mpuPartsUploaded.incValue(1);
                            m.mpuRTT.incValue(System.currentTimeMillis() - start);
                        });
                    } catch (Throwable t) {
                        delayedExceptions.add(CompletableFutures.unwrapThrowable(t, ExecutionException.class));
                        return;
                    } finally {
                        bufToUpload.release();
                        uploadSemaphore.release();
                        token.close();
                    }
                });
                // The new buffer is made only after the old one is handed to the upload. The
                // open-parts count rises here and falls in the callback.
                currentPart = partAllocator.buffer(partSize);
                metrics.ifPresent(m -> m.mpuPartsOpen.incValue(1));
            });
        try {
            // Blocks the writer until the permit is taken and the new buffer is in place. When all
            // permits are held by parts in flight, writes stall, which limits memory use.
            CompletableFutures.blockingGet(readyForNextWrite.toCompletableFuture());
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // A second close, or a close after creation failed, does nothing.
        if (uploadEpoch.isTerminated()) {
            return;
        }

        // Sends what is left. An empty stream sends one empty part, so the upload still has a part
        // to complete with.
        flushInternal();
        // The future completes only when every in-flight part has closed its token; wasOpen is
        // false if another caller terminated the epoch first.
        uploadEpoch.terminate().thenAccept(wasOpen -> {
            if (!wasOpen) {
                return;
            }

            try {
                // Frees the buffer that was just made and left unwritten; a reference count error
                // is stored, which makes the upload abort.
                currentPart.release();
            } catch (IllegalReferenceCountException e) {
                delayedExceptions.add(e);
                e.printStackTrace();
            } finally {
                currentPart = null;
            }

            final CompletionStage<Void> completeFuture;
            // Any stored failure aborts the whole upload, even if some parts succeeded; the stream
            // is then reported as failed even when the abort itself succeeds.
            if (!delayedExceptions.isEmpty()) {
                AbortMultipartUploadRequest req = AbortMultipartUploadRequest.builder()
                    .bucket(bucket)
                    .key(filePath)
                    .uploadId(uploadId)
                    .build();
                LOGGER.fine(req::toString);
                completeFuture = s3Client.abortMultipartUpload(req)
                    .thenAccept(response -> LOGGER.info(response::toString));
            } else {
                final CompletedMultipartUpload req = CompletedMultipartUpload.builder()
                        .parts(completedParts.stream()
                                .sorted(Comparator.comparing(CompletedPart::partNumber))
                                .collect(Collectors.toList()))
                        .build();
                CompleteMultipartUploadRequest completeReq = CompleteMultipartUploadRequest.builder()
                        .bucket(bucket)
                        .key(filePath)
                        .uploadId(uploadId)
                        .multipartUpload(req)
                        .build();
                LOGGER.info(completeReq::toString);
                completeFuture = s3Client.completeMultipartUpload(completeReq)
                        .thenAccept(response -> LOGGER.info(response::toString));
            }
            // A failure of the complete or abort request joins the stored failures.
            completeFuture.whenComplete((maybeResponse, ex) -> {
                if (ex != null) {
                    delayedExceptions.add(CompletableFutures.unwrapThrowable(ex, ExecutionException.class));
                }
                if (!delayedExceptions.isEmpty()) {
                    // The first stored failure becomes the cause and the rest are attached to it
                    // as suppressed; the identity check keeps a failure from being added to
                    // itself.
                    final Iterator<Throwable> it = delayedExceptions.iterator();
                    final Throwable cause = it.next();
                    while (it.hasNext()) {
                        final Throwable next = it.next();
                        if (cause != next) {
                            cause.addSuppressed(next);
                        }
                    }
                    
                    LOGGER.fine(() -> String.format(
                        "Stream closed exceptionally. filePath=%s, cause=%s",
                        filePath,
                        cause.getMessage()));
                    // IOExceptions are passed on as they are, and any other failure is wrapped so
                    // callers always see an IOException.
                    if (cause instanceof IOException) {
                        onStreamClosed.completeExceptionally(cause);
                    } else {
                        onStreamClosed.completeExceptionally(
                                new IOException("Upload failed: " + cause.getMessage(), cause));
                    }
                } else {
                    LOGGER.fine(() -> String.format(
                        "Stream closed successfully. filePath=%s, numParts=%d",
                        filePath,
                        completedParts.size()));
                    onStreamClosed.complete(null);
                }
            });
        });
    }

    /**
     * Writes after close fail with IllegalStateException rather than IOException.
     */
    private void assertOpen() {
        if (uploadEpoch.isTerminated()) {
            throw new IllegalStateException("AsyncS3OutputStream is closed");
        }
    }
}
