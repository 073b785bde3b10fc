/*
 * Creates distinct-solution filters for an operation tracker, with an overload that uses the
 * default tracker. One factory wraps a filter around a solution set builder; the other returns the
 * dummy filter, which reports no solution as added.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;

/**
 * Provides access to a {@link DistinctSolutionsFilter}.
 */
@SuppressWarnings({"rawtypes", "RedundantSuppression"})
public interface DistinctSolutionsFilterFactory {

	DistinctSolutionsFilter create(OperationTracker theTracker);
	default DistinctSolutionsFilter create() {
		return create(OperationTracker.DEFAULT);
	}

	static DistinctSolutionsFilterFactory of(SolutionSet.SolutionSetBuilderFactory theSetBuilderFactory) {
		return theHook -> new MemoryDistinctSolutionsFilter(theSetBuilderFactory.get(theHook));
	}

	static DistinctSolutionsFilterFactory empty() {
		return theHook -> new DistinctSolutionsFilter.Dummy();
	}
}
