package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;

public interface ContextIndex extends NaryCountIndex<ContextCount> {

	/**
	 * Returns the single context in the index, or -2 if there is no single context.
	 */
	long getSingleContext(CancelCheck theCheck);

	/**
	 * -2 marks "no single context" and is kept distinct from -1, the no-context value of
	 * ContextCount.
	 */
	default boolean hasSingleContext(CancelCheck check) {
		return getSingleContext(check) != -2L;
	}

	default long sum(CancelCheck theCheck) {
		// The iterator is closed once summed, and an empty index sums to 0.
		try(CloseableIterator<ContextCount> it = iterator(theCheck)) {
			return Streams.stream(it).mapToLong(ContextCount::getCount).sum();
		}
	}
}
