package com.selrobex.drasator.index.impl;

import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Holds every value in the external sorter. The delegate receives nothing until flush() or
 * finish(), and then gets the values in sorted order.
 */
public class SortingIndexUpdater<E> implements IndexUpdater<E> {

	/**
	 * The delegate {@link IndexUpdater} which is where the sorted statements end up
	 */
	private final IndexUpdater<E> mUpdater;

	/**
	 * The sorter
	 */
	private final ExternalSorter<E> mSorter;

	/**
	 * Whether or not we're finished
	 */
	private boolean mFinished = false;

	/**
	 * Create a new builder using the delegate builder
	 *
	 * @param theBuilder
	 */
	public SortingIndexUpdater(final IndexUpdater<E> theBuilder, final ExternalSorter<E> theSorter) {
		Preconditions.checkNotNull(theBuilder);
		Preconditions.checkNotNull(theSorter);
		mUpdater = theBuilder;
		mSorter = theSorter;
	}

	public IndexUpdateFunction<E> getUpdateFunction() {
		return mUpdater.getUpdateFunction();
	}

	public IndexUpdater.Result value(final E theElement) throws IndexException {
		mSorter.value(theElement);
		// UNKNOWN because the value is only queued, so its effect on the index is not yet known.
		return Result.UNKNOWN;
	}

	public IndexUpdater.Result value(final E theValue, final IndexUpdateFunction<E> theUpdateFunction) throws IndexException {
		// Checked only when assertions are enabled; otherwise the function is ignored and the
		// value goes to the sorter unchanged.
		assert theUpdateFunction.equals(getUpdateFunction());
		mSorter.value(theValue);

		return Result.UNKNOWN;
	}

	@Override
	public void values(final BufferList<E> theBuffer) throws IndexException {
		mSorter.values(theBuffer);
	}

	public void finish() throws IndexException {
		// Repeat calls do nothing.
		if (mFinished) {
			return;
		}

		// Set before flushing, so a failed flush is not retried by a later finish().
		mFinished = true;
		flush();

		try {
			mUpdater.finish();
		}
		finally {
			// Closes the sorter even when the delegate's finish() throws.
			mSorter.close();
		}
	}

	public long size() {
		// Counts values held by the sorter, not those already in the delegate.
		return mSorter.size();
	}

	public IndexUpdater<E> listener(final IndexListener<E> theListener) {
		// The listener is registered on the delegate, and this updater is passed back.
		mUpdater.listener(theListener);
		return this;
	}

	/**
	 * Flushes our current sorted contents to the delegate {@link #mUpdater}.  Does not close the delegate.
	 *
	 * @throws IndexException
	 */
	@Override
	public void flush() throws IndexException {
		final Iterator<E> i = mSorter.sort();
		while (i.hasNext()) {
			// Sorted values go through the single-argument value(), so the delegate applies its
			// own default update function.
			mUpdater.value(i.next());
		}
	}
}
