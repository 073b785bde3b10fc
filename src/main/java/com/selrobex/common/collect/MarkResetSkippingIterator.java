package com.selrobex.common.collect;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * <p>
 * Implementation of a skipping mark-reset iterator. Keeps track of the marked element for mark-reset functionality.
 * </p>
 *
 */
public class MarkResetSkippingIterator<T> extends AbstractSkippingIterator<T> implements RestrictedMarkResetIterator<T> {

	private final PeekingSkippingIterator<T> mIterator;

	/**
	 * 	The "mark" that was set using the {@link #mark(Object)} method.  Will be {@code null} if a mark has not been called.
	 */
	private T mMark = null;

	/**
	 * 	The element pulled from the iterator when resetting to the mark, to be returned next.
	 */
	private T mNext = null;

	/**
	 * Predicate which restricts the values to return.
	 */
	private Predicate<T> mRestriction = theT -> true;

	public MarkResetSkippingIterator(PeekingSkippingIterator<T> theIterator) {
		super(theIterator.comparator());
		mIterator = theIterator;
	}

	@Override
	public void restrict(Predicate<T> restriction) {
		mRestriction = restriction;
	}

	@Override
	protected T computeNext() {
		// An element is pending after a reset to the mark
		if (mNext!= null) {
			return consume();
		}
		
		if (!mIterator.hasNext()) {
			return endOfData();
		}

		// The first element rejected by the restriction is only peeked, not consumed, and it ends
		// iteration instead of being skipped.
		T next = mIterator.peek();
		if (mRestriction.test(next)) {
			mIterator.next();
			return next;
		}
		else {
			return endOfData();
		}
	}

	private T consume() {
		T result = mNext;
			
		mNext = null;
		
		return result;
	}

	@Override
	protected T computeSkipTo(T theTarget) {
		// Skipping is not offered on this iterator.
		throw new UnsupportedOperationException();
	}

	@Override
	protected void performReset() {
		mMark = null;
		mNext = null;
		mIterator.reset();
	}

	public void mark(T mark) {
		mMark = mark;
		// A mark must satisfy the current restriction.
		assert mRestriction.test(mMark);
	}

	public void resetToMark() {
		if (mMark == null) {
			throw new NoSuchElementException();
		}
		// Rewinds the source to its start and skips to the mark. The mark element is held so that
		// next() returns it first. Throws NoSuchElementException if no mark is set or the mark is
		// not found.
		resetState();
		mIterator.reset();
		if (!mIterator.skipTo(mMark)) {
			throw new NoSuchElementException();
		}
		mNext = mIterator.next();
		
		assert mIterator.comparator().compare(mNext, mMark) == 0 : "the mark should be a part of the iterators output";
	}

	public MarkResetSkippingIterator<T> copy() {
		// Shares the same source iterator; the mark, pending element and restriction are not
		// carried over.
		return new MarkResetSkippingIterator<>(mIterator);
	}
}
