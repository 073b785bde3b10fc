/*
 * Gives every grouping algorithm subclass one operation tracker, fixed at construction, for the
 * memory-managed collections it creates.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.memory.structure.OperationTracker;

import java.util.Iterator;

/**
 * Base of the grouping algorithms, with the tracker of the memory of the collections they build.
 *
 * @param <I> the type of the iterator over the solutions
 */
abstract class TrackableAlgorithm<I extends Iterator<Solution>> implements GroupifyAlgorithm<I> {

	/**
	 * Protected and final, so subclasses can hand it to their collections but cannot replace it.
	 */
	protected final OperationTracker mTracker;

	protected TrackableAlgorithm(final OperationTracker theTracker) {
		mTracker = theTracker;
	}
}
