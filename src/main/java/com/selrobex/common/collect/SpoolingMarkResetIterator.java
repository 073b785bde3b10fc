package com.selrobex.common.collect;

import com.selrobex.common.base.Copyable;

import java.util.NoSuchElementException;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * Wrapper on top of a {@link PeekingSkippingIterator} which swaps between two underlying iterators to support a mark and reset
 * during iteration of the underlying data
 * 
 * @param <T> the type of element being iterated
 */
public class SpoolingMarkResetIterator<T extends Copyable<T>> implements RestrictedMarkResetIterator<T> {
	/**
	 * The currently active iterator in the underlying iteration operations
	 */
	private PeekingIterator<T> mActive;

	/**
	 * The Iterator provided at construction
	 */
	private final MarkResetSkippingIterator<T> mResettable;

	/**
	 * A buffer list to collect spooled data following an indicated mark
	 */
	private final BufferList<T> mSpooled;

	/**
	 * The max number of values which may be spooled
	 */
	private final int mSpoolLimit;

	/**
	 * The current state of the operation
	 */
	private State mState = State.SOURCE_SPOOL;

	/**
	 * The mark element indicated to this iterator via {@link #mark(Copyable)}
	 */
	private T mMark = null;

	/**
	 * A restriction function to be applied to outgoing data
	 */
	private Predicate<T> mRestriction = t -> true;

	/**
	 * The internally looked ahead value so that callers of {@link #next()} and {@link #hasNext()} are self-consistent.  For
	 * example, if {@link #hasNext()} says there is more data, then {@link #next()} will succeed.
	 */
	private T mNext = null;

	/**
	 * Possible states of this iterator
	 */
	private static enum State {
		/**
		 * Read directly from {@link #mResettable}
		 */
		SOURCE,

		/**
		 * Read directly from {@link #mResettable} and spool the values as we go.
		 */
		SOURCE_SPOOL,

		/**
		 * Read only from {@link #mSpooled}
		 */
		SPOOLED
	}

	/**
	 * Initialize with the underlying iterator of data to support the mark/reset operations ontop of and the max spooling size
	 *
	 * @param theIterator the iterator to wrap
	 * @param theSpoolLimit the max number of {@link T} values which this wrapper should spool before relenquishing additional
	 * spooling capability
	 */
	public SpoolingMarkResetIterator(PeekingSkippingIterator<T> theIterator, int theSpoolLimit) {
		mResettable = new MarkResetSkippingIterator<>(theIterator);
		// The buffer starts at no more than 64 entries and can grow up to the limit. For example,
		// with a limit of 1000 it starts at 64.
		mSpooled = BufferLists.limited(Math.min(64, theSpoolLimit), theSpoolLimit);
		mSpoolLimit = theSpoolLimit;
		mActive = mResettable;
	}

	private SpoolingMarkResetIterator(SpoolingMarkResetIterator<T> theIterator) {
		// The copy gets its own empty buffer list with the same limit, leaving this iterator's
		// spooled values untouched.
		mResettable = theIterator.mResettable.copy();
		mSpoolLimit = theIterator.mSpoolLimit;
		mSpooled = BufferLists.limited(Math.min(64, mSpoolLimit), mSpoolLimit);
		mSpooled.clear();
		mActive = mResettable;
		mState = State.SOURCE_SPOOL;
		mMark = null;
		mRestriction = theIterator.mRestriction;
	}

	@Override
	public void restrict(Predicate<T> restriction) {
		mRestriction = restriction;
		mResettable.restrict(restriction);
	}

	@Override
	public T next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		T tmp = mNext;
		mNext = null;

		return tmp;
	}

	@Override
	public boolean hasNext() {
		// The loop only repeats after the spooled values run out, when reading moves back to the
		// source.
		while (mNext == null) {
			if (mActive.hasNext()) {
				switch (mState) {
					case SOURCE: {
						T result = mActive.peek();
						// The first element that fails the restriction ends iteration. That
						// element is left unconsumed in the source.
						if (mRestriction.test(result)) {
							mActive.next();
							mNext = result;
							return true;
						}
						else {
							return false;
						}
					}
					case SOURCE_SPOOL: {
						T result = mActive.peek();

						if (mRestriction.test(result)) {
							mActive.next();
							// Values are spooled only after a mark is set. Each one is stored as a
							// copy rather than as the source element itself.
							if (mMark != null) {
								if (!spool(result)) {
									// the spooling limit was exhausted, so clear out the spooled and ensure we are reading from source
									mSpooled.clear();
									// Once the limit is hit, a later resetToMark() has to rewind
									// the source itself instead of replaying.
									mState = State.SOURCE;
								}
							}
							mNext = result;
							return true;
						}
						else {
							return false;
						}
					}
					case SPOOLED: {
						// Spooled values already passed the restriction when they were spooled, so
						// they are not tested again.
						mNext = mActive.next();
						return true;
					}
				}
			}
			else if (mState != State.SPOOLED) {
				// nothing left to iterate on
				return false;
			}
			else {
				// end of the spooled values, move back to the source and continue iterating
				mActive = mResettable;
				mState = State.SOURCE_SPOOL;
			}
		}

		return true;
	}

	private boolean spool(T element) {
		if (mSpooled.isFull()) {
			return false;
		}
		else {
			mSpooled.add(element.copy());
			return true;
		}
	}

	@Override
	public void mark(T mark) {
		// Setting a mark discards the spool, which would lose the replay that is in progress.
		Preconditions.checkState(mState != State.SPOOLED, "This iterator cannot set a new mark while iterating over spooled data");
		mSpooled.clear();
		mState = State.SOURCE_SPOOL;
		mResettable.mark(mark);
		mMark = mark;
	}

	@Override
	public void resetToMark() {
		// we are in trouble if we don't have a mark
		if (mMark == null) {
			throw new NoSuchElementException();
		}

		switch (mState) {
			case SOURCE: {
				// take the stream back to the known mark and start over
				mResettable.resetToMark();
				mActive = mResettable;
				mState = State.SOURCE;
				break;
			}
			case SOURCE_SPOOL:
			case SPOOLED: {
				// We have valid spooled data, or are currently spooled, read from the spooled data
				mActive = mSpooled.iterator();
				mState = State.SPOOLED;

				// and schedule the mark to be emitted immediately
				mNext = mMark;
				break;
			}
		}
	}

	@Override
	public void close() {
		mResettable.close();
	}

	@Override
	public void reset() {
		mResettable.reset();
		// The restriction is kept; only the mark and the spooled values are discarded.
		mMark = null;
		mSpooled.clear();
		mState = State.SOURCE_SPOOL;
		mActive = mResettable;
	}

	@Override
	public RestrictedMarkResetIterator<T> copy() {
		return new SpoolingMarkResetIterator<>(this);
	}

	@VisibleForTesting
	int getSpooledSize() {
		return mSpooled.size();
	}
}
