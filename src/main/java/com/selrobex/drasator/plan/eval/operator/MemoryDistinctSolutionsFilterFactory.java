/*
 * Wraps a filter factory obtained from LinkedSolutionLookupTable, configured once at construction
 * with a copy-solutions flag and an estimated distinct count, and hands each create call to it.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;

/**
 * Default memory-based implementation of the {@link DistinctSolutionsFilterFactory}.
 */
public class MemoryDistinctSolutionsFilterFactory implements DistinctSolutionsFilterFactory {
	private final DistinctSolutionsFilterFactory mFilterFactory;

	public MemoryDistinctSolutionsFilterFactory() {
		// The no-argument form does not copy solutions.
		this(false);
	}

	public MemoryDistinctSolutionsFilterFactory(boolean theCopySolutions) {
		// With no estimate given, -1 is passed as the estimated distinct count.
		mFilterFactory = LinkedSolutionLookupTable.distinctFilterFactory(theCopySolutions, -1);
	}

	public MemoryDistinctSolutionsFilterFactory(boolean theCopySolutions, int estDistinctCount) {
		mFilterFactory = LinkedSolutionLookupTable.distinctFilterFactory(theCopySolutions, estDistinctCount);
	}

	@Override
	public DistinctSolutionsFilter create(OperationTracker theTracker) {
		// The tracker argument is handed to the delegate.
		return mFilterFactory.create(theTracker);
	}
}
