package com.selrobex.common.collect;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * Utility class for creating {@link BidirectionalIterator} instances
 *
 */
public abstract class BidirectionalIterators {

	private BidirectionalIterators() {
		throw new AssertionError();
	}

	private static final BidirectionalIterator<Object> EMPTY = new IndexedBidirectionalIterator<Object>(0, 0) {
		@Override
		protected Object get(int theIndex) {
			throw new NoSuchElementException();
		}
	};

	/**
	 * Returns an iterator over no elements.
	 *
	 * @param <T> The element type
	 *
	 * @return An empty iterator
	 */
	public static <T> BidirectionalIterator<T> emptyIterator() {
		return (BidirectionalIterator<T>) EMPTY;
	}

	/**
	 * Returns an iterator over a single element.
	 *
	 * @param theElement The single element
	 * @param <T>        The element type
	 *
	 * @return An iterator over a single element
	 */
	public static <T> BidirectionalIterator<T> singletonIterator(final T theElement) {
		return new IndexedBidirectionalIterator<T>(0, 1) {
			@Override
			protected T get(int theIndex) {
				if (theIndex != 0) {
					throw new NoSuchElementException();
				}

				return theElement;
			}
		};
	}

	/**
	 * Returns an iterator over an array.
	 *
	 * @param theElements The array
	 * @param <T>         The element type
	 *
	 * @return An iterator over the array
	 */
	public static <T> BidirectionalIterator<T> forArray(final T... theElements) {
		return forArray(theElements, 0, theElements.length);
	}

	/**
	 * Returns an iterator over some contiguous segment of an array.
	 *
	 * @param theElements The array
	 * @param theOffset   The position of the first element
	 * @param theLimit    The position after the last element
	 * @param <T>         The element type
	 *
	 * @return An iterator over a contiguous segment of an array
	 */
	public static <T> BidirectionalIterator<T> forArray(final T[] theElements, int theOffset, int theLimit) {
		Preconditions.checkArgument(theLimit <= theElements.length);

		return new IndexedBidirectionalIterator<T>(theOffset, theLimit) {
			@Override
			protected T get(int theIndex) {
				return theElements[theIndex];
			}
		};
	}

	/**
	 * Returns an iterator over a list.
	 *
	 * @param theElements The list
	 * @param <T>         The element type
	 *
	 * @return An iterator over the list
	 */
	public static <T> BidirectionalIterator<T> forList(final List<T> theElements) {
		return new IndexedBidirectionalIterator<T>(0, theElements.size()) {
			@Override
			protected T get(int theIndex) {
				return theElements.get(theIndex);
			}
		};
	}

	/**
	 * Returns an iterator that traverse, in the given order, all of the elements returned
	 * by each iterator.
	 *
	 * @param theIterators The iterators
	 * @param <T>          The element type
	 *
	 * @return An iterator over multiple iterators
	 */
	public static <T> BidirectionalIterator<T> concat(BidirectionalIterator<? extends T>... theIterators) {
		return new ConcatBidirectionalIterator<T>(Iterators.forArray(theIterators));
	}

	/**
	 * Returns an iterator that traverse, in the given order, all of the elements returned
	 * by each iterator.
	 *
	 * @param theIterators The iterators
	 * @param <T>          The element type
	 *
	 * @return An iterator over multiple iterators
	 */
	public static <T> BidirectionalIterator<T> concat(Iterable<? extends BidirectionalIterator<? extends T>> theIterators) {
		return new ConcatBidirectionalIterator<>(theIterators.iterator());
	}

	/**
	 * Returns an iterator that traverse, in the given order, all of the elements returned
	 * by each iterator.
	 *
	 * @param theIterators The iterators
	 * @param <T>          The element type
	 *
	 * @return An iterator over multiple iterators
	 */
	public static <T> BidirectionalIterator<T> concat(Iterator<? extends BidirectionalIterator<? extends T>>theIterators) {
		return new ConcatBidirectionalIterator<>(theIterators);
	}

	/**
	 * Returns an iterator over the remaining elements of the given iterator, which cannot move back past the
	 * iterator's current position.
	 *
	 * @param theIterator The original iterator
	 * @param <T>         The element type
	 *
	 * @return The original iterator if it has no previous elements, otherwise the restricted view
	 */
	public static <T> BidirectionalIterator<T> rest(BidirectionalIterator<T> theIterator) {
		return !theIterator.hasPrevious()
				? theIterator
				: new RestBidirectionalIterator<T>(theIterator);
	}

	private static abstract class IndexedBidirectionalIterator<T> extends UnmodifiableIterator<T> implements BidirectionalIterator<T> {
		private final int mStart;
		private final int mEnd;

		private int mPos;

		private IndexedBidirectionalIterator(int theStart, int theEnd) {
			if (theStart < 0 || theStart > theEnd) {
				throw new IllegalArgumentException();
			}
			mStart = theStart;
			mEnd = theEnd;
			mPos = mStart;
		}

		@Override
		public boolean hasNext() {
			return mPos < mEnd;
		}

		@Override
		public T next() {
			if (mPos == mEnd) {
				throw new NoSuchElementException();
			}
			return get(mPos++);
		}

		@Override
		public boolean hasPrevious() {
			return mPos > mStart;
		}

		@Override
		public T previous() {
			if (mPos == mStart) {
				throw new NoSuchElementException();
			}
			return get(--mPos);
		}

		protected abstract T get(int theIndex);
	}

	private static class ConcatBidirectionalIterator<T> extends UnmodifiableIterator<T> implements BidirectionalIterator<T> {
		private final BidirectionalIterator<BidirectionalIterator<? extends T>> mIterators;

		private BidirectionalIterator<? extends T> mCurrIterator;
		private int mAdvanceCounter = 0;

		protected ConcatBidirectionalIterator(Iterator<? extends BidirectionalIterator<? extends T>> theIterators) {

			List<BidirectionalIterator<? extends T>> aList = Lists.newArrayList();

			// empty iterators are skipped
			while (theIterators.hasNext()) {
				BidirectionalIterator<? extends T> aIterator = theIterators.next();
				if (aIterator.hasNext()) {
					aList.add(aIterator);
				}
			}

			mIterators = BidirectionalIterators.forList(aList);
			mCurrIterator = mIterators.hasNext()
							? mIterators.next()
							: BidirectionalIterators.<T>emptyIterator();
		}

		@Override
		public boolean hasPrevious() {
			return mCurrIterator.hasPrevious() || mAdvanceCounter > 0;
		}

		@Override
		public T previous() {
			if (!mCurrIterator.hasPrevious()) {
				mIterators.previous();
				mCurrIterator = mIterators.previous();
				mIterators.next();
				mAdvanceCounter--;
			}
			return mCurrIterator.previous();
		}

		@Override
		public boolean hasNext() {
			return mCurrIterator.hasNext() || mIterators.hasNext();
		}

		@Override
		public T next() {
			if (!mCurrIterator.hasNext()) {
				mAdvanceCounter++;
				mCurrIterator = mIterators.next();
			}

			return mCurrIterator.next();
		}
	}

	private static class RestBidirectionalIterator<T> extends UnmodifiableIterator<T> implements BidirectionalIterator<T> {
		private final BidirectionalIterator<T> mIterator;
		private int mAdvanceCounter = 0;

		protected RestBidirectionalIterator(BidirectionalIterator<T> theIterator) {
			mIterator = theIterator;
		}

		@Override
		public boolean hasPrevious() {
			return mAdvanceCounter > 0 && mIterator.hasPrevious();
		}

		@Override
		public T previous() {
			if (mAdvanceCounter <= 0) {
				throw new NoSuchElementException();
			}
			--mAdvanceCounter;
			return mIterator.previous();
		}

		@Override
		public boolean hasNext() {
			return mIterator.hasNext();
		}

		@Override
		public T next() {

			final T aNext = mIterator.next();

			++mAdvanceCounter;

			return aNext;
		}
	}
}
