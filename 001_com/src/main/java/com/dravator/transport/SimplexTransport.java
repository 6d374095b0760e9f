/*
 * Defines a request/response transport contract that is also asynchronously closeable, with buffer
 * allocation, one-shot send-and-receive, send-only, and a stream operation built on
 * sendAndReceive. Requests and responses travel wrapped in TransportResult, and StreamCtx pairs
 * each one with an opaque Ctx so per-request context follows it through the pipeline.
 */
package com.dravator.transport;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.ibm.asyncutil.util.AsyncCloseable;

import io.netty.buffer.ByteBuf;

import java.net.SocketAddress;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

@SuppressWarnings({"ucd", "checkstyle:overloadmethodsdeclarationorder",
                   "checkstyle:overloadmethodscount"})
public interface SimplexTransport<TREQUEST, TRESPONSE> extends AsyncCloseable {

    // Immutable pair of a payload and the Ctx it belongs to.
    public static class StreamCtx<T> {
        public final T item;
        public final Ctx ctx;

        public StreamCtx(final T item, final Ctx ctx) {
            this.item = item;
            this.ctx = ctx;
        }

        /**
         * Transforms only the item and keeps the same ctx, so a response stays tied to its
         * request's context.
         */
        public <U> StreamCtx<U> map(final Function<T, U> f) {
            U u = f.apply(this.item);
            return new StreamCtx<>(u, this.ctx);
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("StreamCtx [item=").append(item).append(", ctx=").append(ctx).append("]");
            return builder.toString();
        }
    }

    // Opaque per-request context. The transport passes it along and does not inspect it.
    public interface Ctx {
    }

    /**
     * Allocate byte buffer of a specified size
     */
    ByteBuf allocate(final int capacity);

    /**
     * The returned CompletionStage is completed upon reponse completion
     */
    CompletionStage<TransportResult<TRESPONSE>> sendAndReceive(final TREQUEST request,
            final Ctx ctx);

    /**
     * Sends each request in turn and pairs it with its response
     */
    default AsyncIterator<StreamCtx<TransportResult<TRESPONSE>>> stream(
            final AsyncIterator<StreamCtx<TransportResult<TREQUEST>>> requests,
            final int maxQueueDepth) {
        // A request that is already a failed TransportResult is not sent; mapSuccessAsync turns it
        // into a completed failure of the response type. Successful requests go through
        // sendAndReceive, and each result is rewrapped with the originating ctx.
        return requests.thenCompose(ctx -> ctx.item.mapSuccessAsync(req -> this.sendAndReceive(req, ctx.ctx)).thenApply(rsp -> ctx.map($ -> rsp)));
    }

    /**
     * Send and do not wait for response
     */
    CompletionStage<TransportResult<Void>> sendNoReceive(final TREQUEST request, final Ctx ctx);

    @Override
    CompletionStage<Void> close();

    boolean isValid();

    public Optional<SocketAddress> getLocalAddress();

    public Optional<SocketAddress> getRemoteAddress();
}
