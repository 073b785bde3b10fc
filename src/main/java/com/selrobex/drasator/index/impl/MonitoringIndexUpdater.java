package com.selrobex.drasator.index.impl;

import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.collect.BufferList;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdater;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>An {@link com.selrobex.drasator.index.IndexUpdater} which allows for a {@link com.selrobex.common.base.ProgressMonitor} to be attached to it to track progress.</p>
 */
public class MonitoringIndexUpdater<E> extends DelegatingIndexUpdater<E> {

	/**
	 * Indicates that the progress should be updated
	 */
	private static final int MAX_PROGRESS = 10_000;

	private final ProgressMonitor mMonitor;

	/**
	 * Counts items not yet reported. Items are reported in batches of at least MAX_PROGRESS; for
	 * example, 25,000 single values give two increments of 10,000, and the last 5,000 are reported
	 * in finish().
	 */
	private int mProgress = 0;

	/**
	 * Create a new monitoring builder using the provided builder and progress monitor
	 *
	 * @param theBuilder
	 */
	public MonitoringIndexUpdater(final IndexUpdater<E> theBuilder, final ProgressMonitor theMonitor) {
		super(theBuilder);
		Preconditions.checkNotNull(theMonitor);
		mMonitor = theMonitor;
	}

	public IndexUpdater.Result value(final E theValue, final IndexUpdateFunction<E> theFunc) throws IndexException {
		mProgress++;
		if (mProgress >= MAX_PROGRESS) {
			mMonitor.increment(mProgress);
			mProgress = 0;
		}

		return mUpdater.value(theValue, theFunc);
	}

	public IndexUpdater.Result value(final E theElement) throws IndexException {
		mProgress++;
		if (mProgress >= MAX_PROGRESS) {
			mMonitor.increment(mProgress);
			mProgress = 0;
		}
		// Calls the delegate directly rather than this class's two-argument overload, so each
		// value is counted once.
		return mUpdater.value(theElement);
	}

	@Override
	public void values(final BufferList<E> theElement) throws IndexException {
		// A whole buffer counts at once; a 30,000-item buffer is reported as one increment of
		// 30,000.
		mProgress += theElement.size();
		if (mProgress >= MAX_PROGRESS) {
			mMonitor.increment(mProgress);
			mProgress = 0;
		}
		mUpdater.values(theElement);
	}

	public void finish() throws IndexException {
		// Reports whatever remains below the threshold before the delegate finishes.
		mMonitor.increment(mProgress);
		mUpdater.finish();
	}
}
