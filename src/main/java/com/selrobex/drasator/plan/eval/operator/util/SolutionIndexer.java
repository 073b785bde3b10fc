package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * Places solutions in the slots of a hash table by the values of their key variables.
 */
interface SolutionIndexer {

	/**
	 * @param theSolution    a solution
	 * @param theTableLength the number of slots of the table, a power of two
	 * @return the slot of the solution
	 */
	int getIndex(Solution theSolution, int theTableLength);

	/**
	 * @return whether the two solutions agree on the key variables
	 */
	boolean compatible(Solution theFirst, Solution theSecond);

	/**
	 * @return the key variables
	 */
	int[] getIndexAttributes();
}
