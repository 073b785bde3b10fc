package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.function.Supplier;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * A strategy for executing a scan for matches over an index.  Because the results of a scan can be of different, unrelated types,
 * we need a separate implementation for each scan result.  This allows us to share more general code but provide the type specific
 * code for each implementation.
 *
 */
abstract class Scan<T extends SupportsContext> implements AutoCloseable {

	/**
	 * The solution where results of the scan are put
	 */
	private final Solution solution;

	/**
	 * The supplier of the iterator over the scan
	 */
	private final Supplier<SkippingIterator<T>> mIterSupplier;

	/**
	 * The iterator over the scan
	 */
	private SkippingIterator<T> mIter;

	/**
	 * Create a new {@link Scan} with the supplier of the iterator over the scan results and the destination solution.
	 *
	 */
	Scan(Supplier<SkippingIterator<T>> theIterSupplier, Solution theSoln) {
		// The iterator is not pulled here; it is fetched on first use, so a scan that is never
		// read never opens one.
		mIterSupplier = theIterSupplier;
		solution = theSoln;
	}

	/**
	 * Initialize the iterator over the scan results
	 */
	final void initIndexIterator() {
		// This runs on every call. It pulls a new iterator after detachIndexIterator has cleared
		// the field.
		if (mIter == null) {
			mIter = mIterSupplier.get();
		}
	}

	/**
	 * Check if there are any more scan results available
	 */
	final boolean hasNext() throws OperatorException {
		initIndexIterator();

		return mIter.hasNext();
	}

	/**
	 * @pre {@code hasNext()}
	 *
	 * @return the next solution 
	 */
	final Solution next() throws OperatorException {
		initIndexIterator();

		set(mIter.next(), solution);

		// The same Solution instance comes back on every call and is overwritten by the next one,
		// so callers must copy it to keep a result.
		return solution;
	}

	/**
	 * Reset this scan so that the subsequent call to {@code hasNext} or {@code next} will re-execute the scan.
	 */
	final void reset() {
		// Before the first use there is nothing to reset, and the next hasNext or next will pull a
		// fresh iterator anyway.
		if (mIter != null) {
			mIter.reset();
		}
	}

	/**
	 * Skip to the next value in the scan that is greater than or equal to the necessary values from the provided solution (depending on the scan)
	 */
	final Solution skipTo(Solution theSoln) throws OperatorException {
		initIndexIterator();
		T target = getSkipTarget(theSoln);

		// A successful skip consumes the matched value through next. When no value reaches the
		// target, the result is null rather than a solution.
		return setNullableSolution(mIter.skipTo(target) ? mIter.next() : null);
	}

	/**
	 * Set the results solution to this result, if the result is not {@code null}.
	 *
	 * @return the results solution or {@code null}, if the result was {@code null}
	 */
	final Solution setNullableSolution(T theValue) {
		if (theValue != null) {
			set(theValue, solution);

			return solution;
		}
		else {
			return null;
		}
	}

	/**
	 * Get the target of the skip based on the provided solution
	 */
	abstract T getSkipTarget(Solution theSoln);

	/**
	 * Put the value from the specified scan result into the solution
	 */
	abstract void set(T theValue, Solution theSoln);

	/**
	 * Close the underlying iterator over the scan
	 */
	@Override
	public void close() {
		// Only the iterator currently held is closed. One dropped by detachIndexIterator is not
		// reached here.
		AutoCloser.close(mIter);
	}

	/**
	 * Forget the current iterator.  This will cause the next usage of the scan to force a new pull of the iterator.
	 */
	final void detachIndexIterator() {
		// The dropped iterator is not closed by this call.
		mIter = null;
	}

	/**
	 * Get the underlying iterator for this scan
	 */
	@VisibleForTesting
	SkippingIterator<T> getIndexIterator() {
		return mIter;
	}
}
