/*
 * Models the outcome of a transport exchange as either a success carrying an item or a failure
 * carrying a TransportException, layered on CompletableFutures.Result and its fold and right
 * accessors. Static factories build each side, and the Async variants wrap them in
 * already-completed stages. The mapping combinators apply a function only to a success and pass a
 * failure through with its exception unchanged. The two concrete classes compare by payload and
 * exact class.
 */
package com.dravator.transport;

import com.ibm.asyncutil.util.StageSupport;
import com.dravator.util.CompletableFutures;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * Represents the result of a request/response with a transport
 */
public interface TransportResult<T> extends CompletableFutures.Result<T, TransportException> {
    /**
     * Because the item is null, one shared instance can stand for every TransportResult<Void>, so
     * voidResult and voidFuture allocate nothing.
     */
    static final TransportResult<?> VOID_TRANSPORT_RESULT = success(null);
    static final CompletionStage<? extends TransportResult<?>> VOID_TRANSPORT_RESULT_FUTURE = StageSupport.completedStage(
            VOID_TRANSPORT_RESULT);

    @SuppressWarnings("unchecked")
    public static TransportResult<Void> voidResult() {
        return (TransportResult<Void>) VOID_TRANSPORT_RESULT;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static CompletionStage<TransportResult<Void>> voidFuture() {
        // The raw-type step is needed because a wildcard-typed stage cannot be cast directly to a
        // concrete parameterization.
        return (CompletionStage<TransportResult<Void>>) (CompletionStage) VOID_TRANSPORT_RESULT_FUTURE;
    }

    @Override
    default <U> TransportResult<U> mapSuccess(final Function<? super T, ? extends U> fn) {
        // fold calls the first function with the success item and the second with the exception.
        // For example, success(2) mapped with x -> x + 1 gives success(3), while a failure becomes
        // a new failure with the same exception and fn is never called.
        return this.<TransportResult<U>>fold(left -> success(fn.apply(left)), TransportResult::fail);
    }

    default <U> TransportResult<U> flatMapSuccess(final Function<? super T, ? extends TransportResult<U>> fn) {
        return this.<TransportResult<U>>fold(fn::apply, TransportResult::fail);
    }

    @Override
    default TransportException getException() {
        // On a success right() is empty, so this throws IllegalStateException; check the result's
        // side first.
        return this.right().orElseThrow(IllegalStateException::new);
    }

    public static <T> TransportResult<T> success(T item) {
        return new SuccessTransportResult<T>(item);
    }

    public static <T> CompletionStage<TransportResult<T>> successAsync(T item) {
        return StageSupport.completedStage(TransportResult.<T>success(item));
    }

    public static <T> TransportResult<T> fail(TransportException e) {
        return new FailedTransportResult<T>(e);
    }

    /**
     * failSend and failRecv accept any Throwable and record whether the send or the receive side
     * failed.
     */
    public static <T> TransportResult<T> failSend(Throwable e) {
        return new FailedTransportResult<T>(TransportException.send(e));
    }

    public static <T> TransportResult<T> failRecv(Throwable e) {
        return new FailedTransportResult<T>(TransportException.recv(e));
    }

    public static <T> CompletionStage<TransportResult<T>> failAsync(TransportException e) {
        return StageSupport.completedStage(TransportResult.<T>fail(e));
    }

    public static <T> CompletionStage<TransportResult<T>> failSendAsync(TransportException e) {
        return StageSupport.completedStage(TransportResult.<T>failSend(e));
    }

    public static <T> CompletionStage<TransportResult<T>> failRecvAsync(TransportException e) {
        return StageSupport.completedStage(TransportResult.<T>failRecv(e));
    }

    default <U> CompletionStage<TransportResult<U>> mapSuccessAsync(
            final Function<? super T, ? extends CompletionStage<TransportResult<U>>> fn) {
        // A success yields whatever stage fn returns. A failure yields an already-completed failed
        // stage without calling fn.
        return this.<CompletionStage<TransportResult<U>>>fold(left -> fn.apply(left),
                                                              TransportResult::failAsync);
    }

    public static <T> TransportResult<T> failOrMarshal(Throwable throwable) {
        // The lambda converts the throwable handed over by marshalThrowable. A TransportException
        // is kept as is, any other Exception becomes a receive failure, and an Error or other
        // Throwable is first wrapped in an Exception.
        return TransportResult.fail(CompletableFutures.marshalThrowable(throwable, TransportException.class, t -> {
            if (t instanceof TransportException)
                return (TransportException) t;
            if (t instanceof Exception)
                return TransportException.recv((Exception) t);
            return TransportException.recv(new Exception(t));
        }));
    }

    public static <T> CompletionStage<TransportResult<T>> failOrMarshalAsync(Throwable throwable) {
        return StageSupport.completedStage(TransportResult.<T>failOrMarshal(throwable));
    }

    /**
     * The constructor is package-private, so code outside this package obtains instances only
     * through success and its variants.
     */
    public static class SuccessTransportResult<T> extends CompletableFutures.SuccessResult<T, TransportException>
            implements TransportResult<T> {

        SuccessTransportResult(T item) {
            super(item);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // With a null item this gives 31 * 1 + 0 = 31; otherwise 31 plus the item's hash.
            result = prime * result + ((item == null) ? 0 : item.hashCode());
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison means a success never equals a failure, even when both hold
            // null.
            if (getClass() != obj.getClass())
                return false;

            SuccessTransportResult<T> other = (SuccessTransportResult<T>) obj;

            if (this.item == null && other.item != null)
                return false;
            return Objects.equals(this.item, other.item);
        }
    }

    /**
     * Mirrors SuccessTransportResult, with hashing and equality based on the held exception
     * instead of an item.
     */
    public static class FailedTransportResult<T> extends CompletableFutures.FailedResult<T, TransportException>
            implements TransportResult<T> {

        FailedTransportResult(TransportException e) {
            super(e);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((exception == null) ? 0 : exception.hashCode());
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            FailedTransportResult<T> other = (FailedTransportResult<T>) obj;

            if (this.exception == null && other.exception != null)
                return false;
            return Objects.equals(this.exception, other.exception);
        }
    }
}
