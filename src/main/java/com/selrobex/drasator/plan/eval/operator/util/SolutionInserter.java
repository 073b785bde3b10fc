package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Inserts a solution in the chain of solutions of a slot of a hash table.
 *
 * @param <T> the type of the solutions inserted
 * @param <E> the type of the solutions stored
 */
interface SolutionInserter<T extends Solution, E extends Solution> {

	/**
	 * @param theSolution the solution inserted in an empty slot
	 * @return the head of the chain of the slot
	 */
	E head(T theSolution);

	/**
	 * @param theSolution the solution inserted
	 * @param theExisting the head of the chain of the slot
	 * @return the new head of the chain, or null if the solution is not inserted
	 */
	E insert(T theSolution, E theExisting);
}
