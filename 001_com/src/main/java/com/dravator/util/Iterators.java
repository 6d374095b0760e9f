package com.dravator.util;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.ibm.asyncutil.iteration.AsyncQueue;
import com.ibm.asyncutil.iteration.AsyncQueues;
import com.ibm.asyncutil.locks.AsyncSemaphore;
import com.ibm.asyncutil.locks.FairAsyncSemaphore;
import com.ibm.asyncutil.util.Either;
import com.dravator.util.CompletableFutures.SQLResult;
import com.google.common.primitives.Booleans;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

public final class Iterators
{
	private Iterators()
	{
	}

	/**
	 * Merges up to width producer streams into one iterator. Except with one stream or UNSORTED,
	 * batches come out in sequence-number order starting at 1. Gaps are skipped only when no
	 * initialized stream can supply the next number.
	 */
	public static final class LazyFanInPriorityQueue implements AsyncIterator<CompletableFutures.SQLResult<List<Row>>>,
	        QueuePermit
	{
		/**
		 * Marks that no head matched the expected sequence number during the preempt pass.
		 */
		private static final int UNSET = -1;

		/**
		 * Item stored in a queue together with its queue permit, which is handed to the remove callback when the
		 * item is consumed.
		 */
		private static class Item
		{
			final SQLResult<RowBatch> batchOrEx;
			final QueuePermit permit;

			Item(SQLResult<RowBatch> batchOrEx, QueuePermit permit)
			{
				this.batchOrEx = batchOrEx;
				this.permit = permit;
			}

			@Override
			public String toString()
			{
				return String.format("Item[%s]", this.batchOrEx);
			}
		}

		private static class Queue
		{
			final AsyncQueue<Item> queue;
			final PeekingAsyncIterator<Item> peekIt;
			/**
			 * Volatile because init sets it on producer threads and loadNextItem reads it on the
			 * executor.
			 */
			volatile boolean initFlag;

			Queue()
			{
				// The queue itself is unbounded; the semaphore is what limits buffered batches to
				// capacity.
				this.queue = AsyncQueues.unbounded();
				this.peekIt = new PeekingAsyncIterator<>(queue);
				this.initFlag = false;
			}

			void init()
			{
				this.initFlag = true;
			}

			boolean isInitialized()
			{
				return this.initFlag;
			}
		}

		private final AsyncSemaphore semaphore;
		private final Queue[] queues;
		private long nextSeq;
		private final String queryId;
		private final Consumer<SQLResult<RowBatch>> onAdd;
		private final BiConsumer<SQLResult<RowBatch>, QueuePermit> onRemove;
		private final Executor executor;
		private final SortMode sortMode;
		/**
		 * Completed by the first init, so a request made before any stream is initialized waits for one.
		 */
		private final CompletableFuture<Void> firstInit = new CompletableFuture<>();

		public LazyFanInPriorityQueue(final int width, final int capacity, final SortMode sortMode,
		        final String queryId, final Consumer<SQLResult<RowBatch>> onAdd,
		        final BiConsumer<SQLResult<RowBatch>, QueuePermit> onRemove, final Executor executor)
		{
			this.sortMode = sortMode;
			this.onAdd = onAdd;
			this.onRemove = onRemove;
			this.executor = executor;
			// Fair, so producers waiting for space get permits in request order.
			this.semaphore = new FairAsyncSemaphore(capacity);
			this.queues = new Queue[width];
			// The first batch emitted in sorted order is expected to carry sequence number 1.
			this.nextSeq = 1;
			for (int i = 0; i < width; i++)
			{
				this.queues[i] = new Queue();
			}
			this.queryId = queryId;
		}

		/**
		 * send rejects batches for a stream until it is initialized, and only initialized streams
		 * are considered when choosing the next item.
		 */
		public void init(final int streamIndex)
		{
			this.queues[streamIndex].init();
			this.firstInit.complete(null);
		}

		/**
		 * The returned permit is this object, so releasing it returns one unit to the semaphore.
		 */
		public CompletionStage<QueuePermit> acquirePermit()
		{
			return this.semaphore.acquire(1).thenApply(Functions.constant(this));
		}

		@Override
		public void releasePermit()
		{
			this.semaphore.release();
		}

		/**
		 * Returns the next item; the item's permit is passed to the remove callback once it is taken off a queue.
		 */
		@Override
		public CompletionStage<Either<End, SQLResult<List<Row>>>> nextStage()
		{
			// With a single stream or in UNSORTED mode, only queue 0 is read.
			if (this.queues.length == 1 || this.sortMode == SortMode.UNSORTED)
			{
				// End passes through unchanged; only items go through the remove callback.
				return this.queues[0].queue.nextStage()
				        .thenApply(endOrItem -> endOrItem.map(Functions::identity, this::itemRemoved));
			}
			else
			{
				return loadNextItem().thenApply(endOrItem -> endOrItem.map(this::itemRemoved));
			}
		}

		/**
		 * Picks the next item across all initialized queues, ordered by sequence number. An exception in any queue
		 * terminates all queues and is returned first.
		 */
		private CompletionStage<Either<End, Item>> loadNextItem()
		{
			// Runs the selection on the executor; the final thenCompose flattens the nested stage.
			return CompletableFuture
			        .supplyAsync(() ->
					{
						/*
						 * loop over the heads of queues, registering callback to complete "preempt" future if a head
						 * with the next sequence number is initialized. if none is ready and we can't preempt, proceed
						 * to the peek phase. this whole phase is advisory--to know which queue is initialized and has
						 * the next seq number, we just peek; we should then re-peek after we do any preemptions to
						 * ensure the state has not changed.
						 */
						final var initFlags = new boolean[this.queues.length];
						// The first head found holding nextSeq completes this with true; the other
						// callbacks then return without inspecting their heads.
						final var preempt = new CompletableFuture<Boolean>();
						final var preemptIdx = new int[] {UNSET};
						final CompletableFuture<?>[] futures = IntStream.range(0, this.queues.length)
						        .mapToObj(i ->
								{
									if (this.queues[i].isInitialized())
									{
										initFlags[i] = true;
										// Only initialized queues are prefetched, and peek below
										// is only called on these, so peek never sees an unfetched
										// head.
										return this.queues[i].peekIt.prefetch().thenApply(Functions::alwaysFalse)
										        .acceptEither(preempt,
										                (Boolean wasPreempted) ->
														{
															if (wasPreempted)
																return;
															else
															{
																this.queues[i].peekIt.peek().right()
																        .flatMap(item -> item.batchOrEx.left())
																        .ifPresent(rowBatch ->
																		{
																			if (rowBatch.getSummary()
																			        .getSequenceNumber() == this.nextSeq)
																			{
																				preemptIdx[0] = i;
																				preempt.complete(true);
																			}
																		});
															}
														});
									}
									else
									{
										return CompletableFutures.voidfuture();
									}
								}).toArray(CompletableFuture[]::new);
						// Without a preempt, this waits until every initialized queue has a head
						// item or End.
						return CompletableFuture.allOf(futures).thenCompose(ignored ->
						{
							final int fastIdx = preemptIdx[0];
							// check if we have a preempt that we can pull directly from
							if (fastIdx != UNSET)
							{
								// The preempting queue's head is already fetched, so nextStage
								// hands back that prefetched item.
								++this.nextSeq;
								return this.queues[fastIdx].peekIt.nextStage();
							}
							else
							// do we have any item at all to return?
							{
								long minSeq = Long.MAX_VALUE;
								int minSeqIdx = 0;
								for (int i = 0; i < this.queues.length; i++)
								{
									if (initFlags[i])
									{
										final Either<End, Item> eofOrNext = this.queues[i].peekIt.peek();
										if (eofOrNext.isLeft())
										{
											// EOF found; no-op
										}
										else
										{
											final Item next = eofOrNext.right()
											        .orElseThrow(IllegalStateException::new);
											if (next.batchOrEx.isException())
											{
												// An exception outranks every sequence number; all
												// queues are terminated and the failing item is
												// returned first.
												minSeq = -1;
												minSeqIdx = i;
												terminate();
												break;
											}

											final long seq = next.batchOrEx.orElseThrow().getSummary()
											        .getSequenceNumber();
											if (seq < minSeq)
											{
												minSeq = seq;
												minSeqIdx = i;
											}
										}
									}
								}
								if (minSeq == -1 || minSeq == this.nextSeq)
								{
									// exception found or next item is in sequence
									this.nextSeq = minSeq + 1;
									return this.queues[minSeqIdx].peekIt.nextStage();
								}
								else
								// we don't have any item with our seq num
								{
									// check if any queue was initialized while we fetched
									for (int i = 0; i < this.queues.length; i++)
									{
										// A queue initialized after this pass started may hold the
										// missing number, so the whole selection restarts.
										if (initFlags[i] != this.queues[i].initFlag)
											return loadNextItem(); // recurse, still not ready
									}
									// no stream was initialized: wait for the first, then choose again
									if (!Booleans.contains(initFlags, true))
										return this.firstInit.thenCompose(ign -> loadNextItem());
									// we will not be getting our exact seq num; remove the seq num gaps
									this.nextSeq = minSeq + 1;
									return this.queues[minSeqIdx].peekIt.nextStage();
								}
							}
						});
					}, this.executor)
			        .thenCompose(Functions::identity);
		}

		public boolean send(final int streamIndex, final SQLResult<RowBatch> batchOrEx, final QueuePermit permit)
		{
			// Only queue 0 is read in UNSORTED mode, so other streams are rejected.
			if (this.sortMode == SortMode.UNSORTED && streamIndex > 0)
			{
				throw new IllegalStateException(
				        "Invalid stream index. When UNSORTED, only the left-most stream is active");
			}
			final var queue = this.queues[streamIndex];
			if (!queue.initFlag)
			{
				throw new IllegalStateException(String.format("Stream %s not initialized", streamIndex));
			}

			final Item item = new Item(batchOrEx, permit);
			// A rejected item never reaches the remove callback, so its permit has to be freed
			// here instead.
			if (queue.queue.send(item))
			{
				// The add callback runs only for items actually enqueued.
				itemAdded(item);
				return true;
			}
			else
			{
				permit.releasePermit(); // free the permit since the item was not enqueued
				return false;
			}
		}

		/**
		 * Ends every stream; readers see End after any items already queued.
		 */
		public void terminate()
		{
			for (int i = 0; i < this.queues.length; i++)
			{
				this.queues[i].queue.terminate();
			}
		}

		private void itemAdded(final Item item)
		{
			this.onAdd.accept(item.batchOrEx);
		}

		private SQLResult<List<Row>> itemRemoved(final Item item)
		{
			// The remove callback takes over the item's permit; exceptions pass through mapSuccess
			// unchanged.
			this.onRemove.accept(item.batchOrEx, item.permit);
			return item.batchOrEx.mapSuccess(RowBatch::getRows);
		}
	}

	/**
	 * Async iterator that can prefetch and peek at the next element of its delegate without consuming it.
	 */
	public static class PeekingAsyncIterator<T> implements AsyncIterator<T>
	{
		private AsyncIterator<T> delegate;
		/**
		 * Holds a head already requested from the delegate; null when none is pending.
		 */
		private CompletableFuture<Either<End, T>> peekedNext;

		public PeekingAsyncIterator(AsyncIterator<T> delegate)
		{
			this.delegate = delegate;
			this.peekedNext = null;
		}

		@Override
		public CompletionStage<Either<End, T>> nextStage()
		{
			var next = this.peekedNext;
			if (next != null)
			{
				// Cleared so the prefetched head is handed out exactly once.
				this.peekedNext = null;
				return next;
			}
			else
			{
				return this.delegate.nextStage();
			}
		}

		public final CompletionStage<Void> prefetch()
		{
			// Repeated calls share the same pending head instead of consuming more from the
			// delegate.
			if (this.peekedNext == null)
			{
				this.peekedNext = this.delegate.nextStage().toCompletableFuture();
			}
			return this.peekedNext.thenApply(Functions::noopBoxedVoid);
		}

		public final Either<End, T> peek()
		{
			// Requires a completed prefetch, so join below returns without blocking.
			if (this.peekedNext == null || !this.peekedNext.isDone())
			{
				throw new IllegalStateException();
			}
			return this.peekedNext.join();
		}

		@Override
		public String toString()
		{
			return new StringBuilder().append("[").append("(").append(this.peekedNext).append(")").append(", ")
			        .append(this.delegate).append("]").toString();
		}
	}

}
