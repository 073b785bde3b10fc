/*
 * Pushes each solution onto the front of a slot's chain with no check, so duplicates are kept and
 * the chain lists the newest solution first.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Inserts every solution, at the head of the chain.
 *
 * @param <T> the type of the solutions
 */
final class SimpleInserter<T extends Solution> implements SolutionInserter<T, T> {

	@Override
	public T head(final T theSolution) {
		return theSolution;
	}

	@Override
	public T insert(final T theSolution, final T theExisting) {
		theSolution.setNext(theExisting);
		return theSolution;
	}
}
