/*
 * Makes DistinctLongsFilter instances, each tied to an OperationTracker for its memory.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;

/**
 * Creates {@link DistinctLongsFilter}s.
 */
@FunctionalInterface
public interface DistinctLongsFilterFactory {

	/**
	 * @param theTracker the tracker of the memory of the filter
	 * @return a new, empty filter
	 */
	DistinctLongsFilter create(OperationTracker theTracker);

	default DistinctLongsFilter create() {
		// For callers with no tracker of their own; it uses OperationTracker.DEFAULT.
		return create(OperationTracker.DEFAULT);
	}
}
