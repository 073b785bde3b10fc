/*
 * Lets one index iterator be reused for many ranges. setRange stores the bounds and only marks the
 * iterator for seeking; the first hasNext, next or skipTo then resets the delegate and skips it to
 * the lower bound. advance reads delegate elements and stops for good at the first one ordered
 * after mMaxUpper. It keeps the first element inRange as mNext, a one-element lookahead that next
 * hands out and clears.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;

import java.util.Comparator;
import java.util.NoSuchElementException;

/**
 * A view of an index iterator restricted to a range of quads that can be moved, so that one index
 * iterator serves one value of a parameter after another (see {@link ParameterizedIndexScan}). The
 * range is given by a lower and an upper bound; in each position of the bounds a value of 0 or less
 * (no value, or -1 for no context) means the position is not restricted. A quad is in the range when
 * each of its restricted positions lies between the bounds.
 * <p>
 * After {@link #setRange} (and {@link #reset}) the underlying iterator is reset and skipped to the
 * lower bound. The iteration ends at the first quad ordered after the greatest quad the range can
 * hold, so when the restricted positions lead the index order only the range is read; otherwise the
 * quads outside of the range are passed over.
 *
 * @param <T> the type of the quads
 */
final class ReusableRangeIterator<T extends Quad> implements SkippingIterator<T> {

	private final SkippingIterator<T> mDelegate;

	private Quad mLower;

	private Quad mUpper;

	/**
	 * The greatest quad of the range: the upper bound with its unrestricted positions at the maximum.
	 */
	private MutableQuad mMaxUpper;

	/**
	 * Set by reset and cleared by seek, so the delegate is reset and repositioned only once per
	 * range, and only when first read.
	 */
	private boolean mNeedsSeek = true;

	/**
	 * Once set, hasNext stays false until the next reset or setRange.
	 */
	private boolean mDone = false;

	private T mNext = null;

	ReusableRangeIterator(final SkippingIterator<T> theDelegate) {
		mDelegate = theDelegate;
		// Bounds of all zeros restrict no position, so until setRange is called again the whole
		// delegate is in range.
		setRange(Quads.mutable(0L, 0L, 0L), Quads.mutable(0L, 0L, 0L));
	}

	/**
	 * Sets the range and restarts the iteration. The bounds are read when iterating, so changing them
	 * requires calling this method again.
	 */
	void setRange(final Quad theLower, final Quad theUpper) {
		mLower = theLower;
		mUpper = theUpper;
		// For example, an upper bound of (5, 0, 0, 0) gives a greatest quad of (5, MAX, MAX, MAX).
		// In a subject-first order, reading then ends at the first quad whose subject exceeds 5.
		mMaxUpper = Quads.mutable(max(theUpper.getX()), max(theUpper.getY()), max(theUpper.getZ()), max(theUpper.getContext()));
		reset();
	}

	private static long max(final long theBound) {
		return theBound > 0 ? theBound : Long.MAX_VALUE;
	}

	private static boolean within(final long theValue, final long theLower, final long theUpper) {
		// A bound of 0 or less leaves that side open. For example, a lower bound of 3 and an upper
		// bound of 0 accept every value from 3 up.
		return (theLower <= 0 || theValue >= theLower) && (theUpper <= 0 || theValue <= theUpper);
	}

	private boolean inRange(final T theQuad) {
		return within(theQuad.getX(), mLower.getX(), mUpper.getX())
		       && within(theQuad.getY(), mLower.getY(), mUpper.getY())
		       && within(theQuad.getZ(), mLower.getZ(), mUpper.getZ())
		       && within(theQuad.getContext(), mLower.getContext(), mUpper.getContext());
	}

	@SuppressWarnings("unchecked")
	private T asElement(final Quad theQuad) {
		// the comparators of quad iterators compare any quads
		return (T) theQuad;
	}

	/**
	 * Resets the underlying iterator and moves it to the lower bound, if needed.
	 *
	 * @return whether there may be elements in the range
	 */
	private boolean seek() {
		if (mNeedsSeek) {
			mNeedsSeek = false;
			mDelegate.reset();
			if (!mDelegate.skipTo(asElement(mLower))) {
				mDone = true;
			}
		}
		return !mDone;
	}

	private boolean advance() {
		if (mNext != null) {
			return true;
		}
		if (!seek()) {
			return false;
		}
		final Comparator<T> aComparator = mDelegate.comparator();
		while (mDelegate.hasNext()) {
			final T aNext = mDelegate.next();
			if (aComparator.compare(aNext, asElement(mMaxUpper)) > 0) {
				// everything from here on is ordered after the range
				break;
			}
			// Quads ordered within the range can still have a restricted position out of bounds
			// when the restricted positions do not lead the order; such quads are passed over
			// here.
			if (inRange(aNext)) {
				mNext = aNext;
				return true;
			}
		}
		mDone = true;
		return false;
	}

	@Override
	public boolean hasNext() {
		return advance();
	}

	@Override
	public T next() {
		if (!advance()) {
			throw new NoSuchElementException();
		}
		final T aResult = mNext;
		mNext = null;
		return aResult;
	}

	@Override
	public boolean skipTo(final T theElement) {
		if (!seek()) {
			return false;
		}
		final Comparator<T> aComparator = mDelegate.comparator();
		if (mNext != null) {
			// A held lookahead at or past the target already answers the skip, so the delegate is
			// not moved.
			if (aComparator.compare(mNext, theElement) >= 0) {
				return true;
			}
			mNext = null;
		}
		// targets before the lower bound are already passed
		if (aComparator.compare(theElement, asElement(mLower)) > 0 && !mDelegate.skipTo(theElement)) {
			mDone = true;
			return false;
		}
		// advance then applies the same upper limit and range test to the element the delegate
		// landed on.
		return advance();
	}

	@Override
	public Comparator<T> comparator() {
		return mDelegate.comparator();
	}

	@Override
	public void reset() {
		mNeedsSeek = true;
		mDone = false;
		mNext = null;
	}

	@Override
	public void close() {
		mDelegate.close();
	}
}
