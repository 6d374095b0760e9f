package com.dravator.util;

import com.ibm.asyncutil.util.Either;
import com.dravator.jdbc.SQLStates;

import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Results that carry either a value or an exception, and helpers for waiting on futures.
 */
public final class CompletableFutures
{
	private CompletableFutures()
	{
	}

	/**
	 * A value (left) or the exception that took its place (right).
	 */
	public interface Result<T, E extends Exception> extends Either<T, E>
	{
		default boolean isException()
		{
			return this.isRight();
		}

		default T orElseThrow()
		{
			return this.left().orElseThrow(IllegalStateException::new);
		}

		default E getException()
		{
			return this.right().orElseThrow(IllegalStateException::new);
		}

		<U> Result<U, E> mapSuccess(Function<? super T, ? extends U> fn);
	}

	public abstract static class SuccessResult<T, E extends Exception> implements Result<T, E>
	{
		protected final T item;

		protected SuccessResult(final T item)
		{
			this.item = item;
		}

		@Override
		public <V> V fold(final Function<? super T, ? extends V> leftFn, final Function<? super E, ? extends V> rightFn)
		{
			return leftFn.apply(this.item);
		}

		@Override
		public String toString()
		{
			return String.format("Success[%s]", this.item);
		}
	}

	public abstract static class FailedResult<T, E extends Exception> implements Result<T, E>
	{
		protected final E exception;

		protected FailedResult(final E exception)
		{
			this.exception = exception;
		}

		@Override
		public <V> V fold(final Function<? super T, ? extends V> leftFn, final Function<? super E, ? extends V> rightFn)
		{
			return rightFn.apply(this.exception);
		}

		@Override
		public String toString()
		{
			return String.format("Failed[%s]", this.exception);
		}
	}

	/**
	 * The result of a step that can fail with a {@link SQLException}.
	 */
	public interface SQLResult<T> extends Result<T, SQLException>
	{
		@Override
		default <U> SQLResult<U> mapSuccess(final Function<? super T, ? extends U> fn)
		{
			return this.<SQLResult<U>>fold(item -> success(fn.apply(item)), SQLResult::fail);
		}

		static <T> SQLResult<T> success(final T item)
		{
			return new SuccessSQLResult<>(item);
		}

		static <T> SQLResult<T> fail(final SQLException e)
		{
			return new FailedSQLResult<>(e);
		}

		/**
		 * Fails with the SQLException inside the throwable, or with a generic one wrapping it.
		 */
		static <T> SQLResult<T> failOrMarshal(final Throwable throwable)
		{
			return fail(marshalThrowable(throwable, SQLException.class, t -> SQLStates
			        .newGenericException(t instanceof Exception ? (Exception) t : new Exception(t))));
		}
	}

	static final class SuccessSQLResult<T> extends SuccessResult<T, SQLException> implements SQLResult<T>
	{
		SuccessSQLResult(final T item)
		{
			super(item);
		}
	}

	static final class FailedSQLResult<T> extends FailedResult<T, SQLException> implements SQLResult<T>
	{
		FailedSQLResult(final SQLException e)
		{
			super(e);
		}
	}

	/**
	 * A future that is already complete, with no value.
	 */
	public static CompletableFuture<Void> voidfuture()
	{
		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Waits for the future; its failure comes out as a SQLException.
	 */
	public static <T> T blockingGet(final CompletableFuture<T> future) throws SQLException
	{
		try
		{
			return future.get();
		}
		catch (final InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw SQLStates.newGenericException(e);
		}
		catch (final ExecutionException e)
		{
			throw SQLResult.failOrMarshal(e).getException();
		}
	}

	/**
	 * Strips the wrappers of the given type (and those of CompletableFuture) off a throwable.
	 */
	public static Throwable unwrapThrowable(final Throwable throwable, final Class<? extends Throwable> wrapper)
	{
		Throwable t = throwable;
		while ((wrapper.isInstance(t) || t instanceof CompletionException) && t.getCause() != null)
		{
			t = t.getCause();
		}
		return t;
	}

	/**
	 * The unwrapped throwable if it is an E already, else the one the marshaller makes of it.
	 */
	public static <E extends Exception> E marshalThrowable(final Throwable throwable, final Class<E> type,
	        final Function<Throwable, E> marshaller)
	{
		final Throwable t = unwrapThrowable(throwable, ExecutionException.class);
		return type.isInstance(t) ? type.cast(t) : marshaller.apply(t);
	}
}
