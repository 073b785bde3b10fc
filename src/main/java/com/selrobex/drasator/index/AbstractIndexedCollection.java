/*
 * Base for comparator-ordered indexed collections that builds every insert, delete or update as a
 * chain of updaters. insert and delete differ only in the options they pass to update. Creation
 * and close are reported to Disposables for lifecycle tracking.
 */
package com.selrobex.drasator.index;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;

import java.io.IOException;
import java.util.Comparator;

/**
 * @see IndexedCollection
 */
public abstract class AbstractIndexedCollection<T> implements IndexedCollection<T> {

	protected final Comparator<T> mComparator;

	protected AbstractIndexedCollection(Comparator<T> theComparator) {
		mComparator = theComparator;
		Disposables.markCreated(this);
	}

	@Override
	public final Comparator<T> comparator() {
		return mComparator;
	}

	@Override
	public IndexUpdater<T> insert() throws IOException {
		return update(IndexUpdateOptions.insert());
	}

	@Override
	public IndexUpdater<T> delete() throws IOException {
		return update(IndexUpdateOptions.delete());
	}

	/**
	 * Wrapping order matters: sorting is applied last, so it is outermost and elements are sorted
	 * before being monitored and written, e.g. with both options set the chain is sorting, then
	 * monitoring, then the sorted updater.
	 */
	@Override
	public IndexUpdater<T> update(final Options theOptions) throws IOException {
		IndexUpdater<T> aUpdater = sortedUpdater(theOptions);

		ProgressMonitor aMonitor = theOptions.get(IndexUpdateOptions.MONITOR);
		if (aMonitor != null) {
			aUpdater = IndexUpdaters.monitoring(aUpdater, aMonitor);
		}

		if (theOptions.is(IndexUpdateOptions.SORT)) {
			aUpdater = IndexUpdaters.sorting(aUpdater, sorter(theOptions));
		}

		return aUpdater;
	}

	@Override
	public void close() throws IndexException {
		Disposables.markReleased(this);
	}

	/**
	 * @see #update(com.selrobex.common.base.Options)
	 */
	protected abstract IndexUpdater<T> sortedUpdater(final Options theOptions) throws IOException;
}
