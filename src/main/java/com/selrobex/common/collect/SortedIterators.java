/*
 * Merges iterators that are already sorted by one comparator into one sorted stream, and collapses
 * runs of elements that compare equal. A two-input merge keeps one buffered head per side and
 * emits the smaller one, combining equal heads with a merge function. A many-input merge keeps
 * each input with elements left in a priority queue ordered by the input's peeked head. The
 * multithreaded variant drains each half of the inputs on an executor into fixed-size batches,
 * passed through bounded queues, and merges the two batch streams on the caller's thread. The
 * pair, multi and collapsing iterators use null to mean the end, so input elements must be
 * non-null.
 */
package com.selrobex.common.collect;

import com.carrotsearch.hppc.ObjectArrayList;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.primitives.ArrayUtil;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiFunction;
import java.util.function.Function;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;
import shadow.com.google.common.google.common.util.concurrent.Uninterruptibles;

public final class SortedIterators {

	private SortedIterators() {
		throw new AssertionError();
	}

	/**
	 * Default merge function: of two equal elements it keeps the first argument, which in a pair
	 * union is the element from the first iterator.
	 */
	@SuppressWarnings("unchecked")
	private static final BiFunction PICK_FIRST = (theArg1, theArg2) -> theArg1;

	// It is a function that ALWAYS converts the iterator into a PeekingIterator, always...
	private static final Function<Iterator, PeekingIterator> PEEKING_TRANSFORM = theIterator -> theIterator instanceof PeekingIterator ? (PeekingIterator) theIterator : Iterators.peekingIterator(theIterator);

	@SuppressWarnings("unchecked")
	private static <T> Function<Iterator<T>, PeekingIterator<T>> peekingTransform() {
		return (Function) PEEKING_TRANSFORM;
	}

	/**
	 * Returns an iterator that already peeks as it is, so no extra wrapper is added and any head
	 * it has already peeked is kept.
	 */
	@SuppressWarnings("unchecked")
	private static <T> PeekingIterator<T> peekingIterator(Iterator<T> theIterator) {
		return (theIterator instanceof PeekingIterator ? (PeekingIterator<T>) theIterator : Iterators.peekingIterator(theIterator));
	}

	/**
	 * Makes sure the input is a peeking iterator before handing it to QueuedSortedIterator with
	 * the comparator.
	 */
	public static <T> QueuedSortedIterator<T> queued(Iterator<T> theIterator, Comparator<T> theComparator) {
		return new QueuedSortedIterator<>(SortedIterators.<T>peekingTransform().apply(theIterator), theComparator);
	}

	/**
	 * With PICK_FIRST, when both inputs hold equal heads, only the head from theIterator1 is
	 * returned and the other is dropped.
	 */
	public static <T> Iterator<T> union(Iterator<T> theIterator1, Iterator<T> theIterator2, Comparator<T> theComparator) {
		return new UnionPairIterator<>(theIterator1, theIterator2, theComparator, (BiFunction<T, T, T>) PICK_FIRST);
	}

	public static <T> Iterator<T> union(Iterator<T> theIterator1, Iterator<T> theIterator2, Comparator<T> theComparator, BiFunction<T, T, T> theMergeFunc) {
		return new UnionPairIterator<>(theIterator1, theIterator2, theComparator, theMergeFunc);
	}

	/**
	 * Empty inputs are left out because the queue orders iterators by peek(), and a Guava peeking
	 * iterator throws NoSuchElementException on peek when nothing is left.
	 */
	public static <T> PeekingIterator<T> union(Iterable<? extends Iterator<T>> theIterators, Comparator<T> theComparator) {
		List<PeekingIterator<T>> aIterators = Lists.newArrayList();
		for (Iterator<T> aIterator : theIterators) {
			if (aIterator.hasNext()) {
				aIterators.add(peekingIterator(aIterator));
			}
		}
		return new UnionMultiIterator<>(createQueue(aIterators, theComparator));
	}

	public static <T> UnionBuilder<T> unionBuilder(Comparator<T> theComparator, int theExpectedSize) {
		return new UnionBuilder<>(theExpectedSize, theComparator);
	}

	public static class UnionBuilder<T> {

		private final UpdatablePriorityQueue<PeekingIterator<T>> mQueue;

		public UnionBuilder(final int theExpectedSize, final Comparator<T> theComparator) {
			// Iterators are ordered by their current head, so the top of the queue always holds
			// the smallest pending element.
			mQueue = new UpdatablePriorityQueue<>(theExpectedSize, (a, b) -> theComparator.compare(a.peek(), b.peek()));
		}

		/**
		 * Unlike union(Iterable, Comparator), this adds the iterator without checking it, so
		 * callers must add only iterators that still have an element to peek.
		 */
		public UnionBuilder<T> add(final PeekingIterator<T> theIterator) {
			mQueue.add(theIterator);

			return this;
		}

		public UnionMultiIterator<T> build() {
			return new UnionMultiIterator<>(mQueue);
		}
	}

	private static <T> UpdatablePriorityQueue<PeekingIterator<T>> createQueue(Collection<PeekingIterator<T>> theElements, Comparator<T> theComparator) {
		return new UpdatablePriorityQueue<>(theElements, (a, b) -> theComparator.compare(a.peek(), b.peek()));
	}

	/**
	 * A sorted union iterator when the number of iterators to merge is known to be two.
	 */
	private static class UnionPairIterator<T> extends UnmodifiableIterator<T> implements Iterator<T> {

		private final Iterator<T> mFirstIterator;
		private final Iterator<T> mSecondIterator;
		private final Comparator<T> mComparator;
		private final BiFunction<T, T, T> mMergeFunc;

		/**
		 * Buffered head of the first iterator; null once that iterator is exhausted.
		 */
		private T mFirstHead;

		private T mSecondHead;

		/**
		 * False means the buffered head has been handed out or was never read, so the next
		 * fetchNext pulls a fresh one; both flags start false so the first hasNext reads both
		 * heads.
		 */
		private boolean mFirstFetched;

		private boolean mSecondFetched;

		/**
		 * Creates a new {@link UnionPairIterator} from the two {@code theFirstIterator} and {@code theSecondIterator} combined
		 * in a sorted merge using the {@link java.util.Comparator} given by {@code theComparator}.
		 * 
		 * @param theFirstIterator the first iterator to merge sorted
		 * @param theSecondIterator the second iterator to merge sorted
		 * @param theComparator the {@link java.util.Comparator} for values of {@code T}
		 * @param theMergeFunc the {@link java.util.function.BiFunction} to call on objects that are evaluated to be equal,
		 * with the result being returned from the {@code next()} call.
		 */
		UnionPairIterator(final Iterator<T> theFirstIterator, final Iterator<T> theSecondIterator, Comparator<T> theComparator, BiFunction<T, T, T> theMergeFunc) {
			mFirstIterator = theFirstIterator;
			mSecondIterator = theSecondIterator;
			mComparator = theComparator;
			mMergeFunc = theMergeFunc;

			mFirstFetched = false;
			mSecondFetched = false;
		}

		/**
		 * Fetches the next head of each iterator whose current head has been consumed
		 */
		private void fetchNext() {
			if (!mFirstFetched) {
				mFirstFetched = true;
				mFirstHead = mFirstIterator.hasNext() ? mFirstIterator.next() : null;
			}

			if (!mSecondFetched) {
				mSecondFetched = true;
				mSecondHead = mSecondIterator.hasNext() ? mSecondIterator.next() : null;
			}
		}

		/**
		 * Returns {@code true} if there are more elements.
		 *
		 * @return {@code true} if there are more elements.
		 */
		@Override
		public boolean hasNext() {
			fetchNext();

			// Either buffered head being non-null means at least one side still has an element.
			return mFirstHead != null || mSecondHead != null;
		}

		/**
		 * Returns the next element
		 *
		 * @return the next element in the iteration.
		 */
		@Override
		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}

			return pickSmall();
		}

		/**
		 * Finds the {@code T} with the smallest order according to {@link #mComparator}.
		 *
		 * @return the T with the smallest order.
		 */
		private T pickSmall() {
			// Each branch clears the fetched flag only for the side it consumes. With heads 3 and
			// 5, 3 is returned and 5 stays buffered; with heads 4 and 4, both are consumed and the
			// merge function turns them into one result.
			if (mFirstHead == null) {
				if (mSecondHead == null) {
					return null;
				}
				else {
					mSecondFetched = false;
					return mSecondHead;
				}
			}
			else if (mSecondHead == null) {
				mFirstFetched = false;
				return mFirstHead;
			}
			else {
				int aCmp = mComparator.compare(mFirstHead, mSecondHead);
				if (aCmp == 0) {
					mSecondFetched = false;
					mFirstFetched = false;
					return mMergeFunc.apply(mFirstHead, mSecondHead);
				}
				else if (aCmp <= 0) {
					mFirstFetched = false;
					// aCmp is always negative here, so this keeps the second head buffered for the
					// next call.
					mSecondFetched = aCmp != 0;
					return mFirstHead;
				}
				else {
					mSecondFetched = false;
					return mSecondHead;
				}
			}
		}
	}

	/**
	 * A sorted iterator for the union of multiple iterators, skipping consecutive duplicates.
	 */
	public static class UnionMultiIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

		private final UpdatablePriorityQueue<PeekingIterator<T>> theHeap;
		private T next;
		/**
		 * Last element returned by next(); getNext drops any element equal to it.
		 */
		private T previous;

		private UnionMultiIterator(final UpdatablePriorityQueue<PeekingIterator<T>> theHeap) {
			this.theHeap = theHeap;
			// The first element is fetched up front so that hasNext and peek can answer without
			// consuming input.
			next = getNext();
		}

		@Override
		public boolean hasNext() {
			return next != null;
		}

		@Override
		public T next() {
			previous = next;
			next = getNext();
			return previous;
		}

		@Override
		public T peek() {
			return next;
		}

		private T getNext() {
			while (!theHeap.isEmpty()) {
				// Takes the head of the top iterator, then either re-sorts that iterator by its
				// new head through update or removes it once it is exhausted.
				final PeekingIterator<T> current = theHeap.peek();
				final T element = current.next();

				if (current.hasNext()) {
					theHeap.update();
				}
				else {
					theHeap.remove();
				}

				// Only elements equal to the previous one are skipped. When the comparator agrees
				// with equals, equal elements from different inputs come out one after another, so
				// inputs [1, 2] and [2, 3] yield 1, 2, 3.
				if (!element.equals(previous)) {
					return element;
				}
			}
			return null;
		}
	}

	/**
	 * Shared empty list marking the end of a filler's output; readers detect it by identity.
	 */
	private static final ObjectArrayList FINAL = new ObjectArrayList(0);

	/**
	 * Maximum number of elements in one batch handed from a filler thread to the reader.
	 */
	private static final int LIST_SIZE = 100_000;

	public static <T> CloseableIterator<T> unionMultiThreaded(List<? extends Iterator<T>> theIterators, Comparator<T> theComparator, ExecutorService theExecutor) {
		final int n = theIterators.size();
		// Three or fewer inputs are merged on the calling thread and use no executor.
		if (n <= 3) {
			return CloseableIterator.toCloseable(union(theIterators, theComparator));
		}

		// For n = 7, split = 3: inputs [0, 3) and [3, 7) are each merged on an executor thread.
		// The two halves are then merged here with union(). The inputs are consumed by those
		// threads after this returns, until the end or until the result is closed.
		final int split = n / 2;
		final List<? extends Iterator<T>> theIterators1 = theIterators.subList(0, split);
		final List<? extends Iterator<T>> theIterators2 = theIterators.subList(split, n);

		final BulkIteratorFiller<T> aFiller1 = new BulkIteratorFiller<>(union(theIterators1, theComparator));
		final BulkIteratorFiller<T> aFiller2 = new BulkIteratorFiller<>(union(theIterators2, theComparator));

		final Future<?> aFill1 = theExecutor.submit(aFiller1);
		final Future<?> aFill2 = theExecutor.submit(aFiller2);

		// A filler waits for its buffer to come back, so one whose batches are not read to the
		// end is stopped on close.
		return CloseableIterator.toCloseable(union(aFiller1.bulkIterator(), aFiller2.bulkIterator(), theComparator), () -> {
			// cancel(true) interrupts a filler blocked in mFreeQueue.take(), which ends its loop
			// with an exception; its finally block still puts FINAL.
			aFill1.cancel(true);
			aFill2.cancel(true);
		});
	}

	/**
	 * Each filler has only one buffer. It fills that buffer, hands it over on the work queue, then
	 * waits on the free queue until the reader has drained it and sent it back, so each filler
	 * holds at most LIST_SIZE elements.
	 */
	private static class BulkIteratorFiller<T> implements Callable<Void> {

		/**
		 * Capacity 2 lets the work queue hold the single buffer and FINAL at the same time.
		 */
		private BlockingQueue<ObjectArrayList<T>> mWorkQueue = new ArrayBlockingQueue<>(2);
		private BlockingQueue<ObjectArrayList<T>> mFreeQueue = new ArrayBlockingQueue<>(2);
		private Iterator<T> mBaseIterator;
		private BulkIterator<T> mBulkIterator;

		private BulkIteratorFiller(Iterator<T> theIterator) {
			mBaseIterator = theIterator;
			mWorkQueue = new ArrayBlockingQueue<>(2);
			mFreeQueue = new ArrayBlockingQueue<>(2);
			mFreeQueue.add(new ObjectArrayList<>(LIST_SIZE));
			mBulkIterator = new BulkIterator<>(mWorkQueue, mFreeQueue);
		}

		private BulkIterator<T> bulkIterator() {
			return mBulkIterator;
		}

		@Override
		public Void call() throws Exception {
			try {
			while (mBaseIterator.hasNext()) {
				ObjectArrayList<T> aBuffer = mFreeQueue.take();
				// Setting elementsCount to zero empties the reused buffer without clearing its
				// backing array.
				aBuffer.elementsCount = 0;
				for (int i = 0; i < LIST_SIZE && mBaseIterator.hasNext(); i++) {
					aBuffer.add(mBaseIterator.next());
				}

				// Handed over even if the thread is interrupted, so a filled batch is not lost.
				Uninterruptibles.putUninterruptibly(mWorkQueue, aBuffer);
			}
			}
			catch (Throwable t) {
				// The failure is stored before FINAL is put in the finally block, so the reader
				// finds it once it takes FINAL.
				mBulkIterator.mFailure = t;
				throw t;
			}
			finally {
				// FINAL is put whether the loop ends normally or with an error, so the reader
				// never waits forever on an empty queue.
				Uninterruptibles.putUninterruptibly(mWorkQueue, FINAL);
			}

			return null;
		}
	}

	/**
	 * Reader side of a filler: it walks one batch at a time and returns each drained buffer so the
	 * filler can refill it.
	 */
	private static class BulkIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

		private BlockingQueue<ObjectArrayList<T>> mWorkQueue;
		private BlockingQueue<ObjectArrayList<T>> mFreeQueue;

		private ObjectArrayList<T> mList;

		private PeekingIterator<T> mCurrent;

		private volatile Throwable mFailure;

		private BulkIterator(BlockingQueue<ObjectArrayList<T>> theWorkQueue, BlockingQueue<ObjectArrayList<T>> theFreeQueue) {
			mWorkQueue = theWorkQueue;
			mFreeQueue = theFreeQueue;
			mList = null;
			// Starts with an empty iterator so the first call to current() takes the first batch.
			mCurrent = Iterators.peekingIterator(ImmutableSet.<T>of().iterator());
		}

		private PeekingIterator<T> current() {
			if (!mCurrent.hasNext()) {
				// After FINAL has been taken, no further queue calls are made.
				if (mList != FINAL) {
					if (mList != null) {
						Uninterruptibles.putUninterruptibly(mFreeQueue, mList);
					}
					mList = Uninterruptibles.takeUninterruptibly(mWorkQueue);
					// Iterates only over the first elementsCount slots, because the backing array
					// can be longer than the filled part.
					mCurrent = ArrayUtil.iterator((T[]) mList.buffer, 0, mList.elementsCount);
					if (mList == FINAL) {
						// FINAL is put back, so any later take on this queue also finds the end
						// marker.
						Uninterruptibles.putUninterruptibly(mWorkQueue, mList);
					}
				}
				// The filler's error is raised only after every batch delivered before it has been
				// read.
				if (mList == FINAL && mFailure != null) {
					throw new IllegalStateException(mFailure);
				}
			}

			return mCurrent;
		}

		@Override
		public boolean hasNext() {
			return current().hasNext();
		}

		@Override
		public T peek() {
			return current().peek();
		}

		@Override
		public T next() {
			return current().next();
		}
	}

	public static <T> PeekingIterator<T> uniqueIterator(final PeekingIterator<T> theIterator, Comparator<T> theComparator, BiFunction<T, T, T> theFunction) {
		return new CollapsingIterator<>(theIterator, theComparator, theFunction);
	}

	public static <T> PeekingIterator<T> uniqueIterator(final PeekingIterator<T> theIterator, Comparator<? super T> theComparator) {
		return new CollapsingIterator<>(theIterator, theComparator, (BiFunction<T, T, T>) PICK_FIRST);
	}

	private static class CollapsingIterator<T> extends UnmodifiableIterator<T> implements PeekingIterator<T> {

		private final PeekingIterator<T> mIterator;
		private final Comparator<? super T> mComparator;
		private final BiFunction<T, T, T> mFunction;
		private T mNext;

		private CollapsingIterator(PeekingIterator<T> theIterator, Comparator<? super T> theComparator, BiFunction<T, T, T> theFunction) {
			mIterator = theIterator;
			mComparator = theComparator;
			mFunction = theFunction;

			// The first collapsed value is prepared up front so that hasNext and peek do not
			// consume input.
			mNext = findNext();
		}

		/**
		 * Reads one value and folds every following element that compares equal into it. With a
		 * comparator on the key and a summing function, (a,1), (a,2), (b,5) yields (a,3), then
		 * (b,5). Only adjacent equal elements are folded, so the input must be sorted.
		 */
		private T findNext() {
			if (!mIterator.hasNext()) {
				return null;
			}

			T aVal = mIterator.next();

			while (mIterator.hasNext() && mComparator.compare(aVal, mIterator.peek()) == 0) {
				aVal = mFunction.apply(aVal, mIterator.next());
			}

			return aVal;
		}

		@Override
		public boolean hasNext() {
			// A null from findNext marks the end, which happens when the source is exhausted.
			return mNext != null;
		}

		@Override
		public T next() {
			T mResult = mNext;

			mNext = findNext();

			return mResult;
		}

		@Override
		public T peek() {
			return mNext;
		}
	}
}
