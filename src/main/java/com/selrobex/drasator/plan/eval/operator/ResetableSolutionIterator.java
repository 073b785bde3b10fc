/*
 * A solution iterator that can restart, with a factory that adapts a resettable iterator, a fixed
 * sort type and a close callback into one.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.drasator.plan.SortType;

/**
 * A {@link SolutionIterator solution iterator} that supports resetting.
 */
public interface ResetableSolutionIterator<S extends Solution> extends SolutionIterator<S> {
	void reset() throws OperatorException;

	static <T extends Solution> ResetableSolutionIterator<T> of(ResettableIterator<T> theSource,
	                                                            SortType theSortType,
	                                                            Runnable theOnClose) {
		// The adapter is marked as created with Disposables here and marked released in close
		// before the callback runs. Close does not touch the source; only the callback runs, so
		// any release of the source must come from it.
		return Disposables.markCreated(new ResetableSolutionIterator<T>() {
			@Override
			public void reset() throws OperatorException {
				theSource.reset();
			}

			@Override
			public boolean hasNext() {
				return theSource.hasNext();
			}

			@Override
			public T next() {
				return theSource.next();
			}

			@Override
			public void close() throws RuntimeException {
				Disposables.markReleased(this);
				theOnClose.run();
			}

			@Override
			public SortType getSortType() {
				return theSortType;
			}
		});
	}
}
