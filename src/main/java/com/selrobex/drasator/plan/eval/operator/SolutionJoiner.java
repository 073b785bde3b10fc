package com.selrobex.drasator.plan.eval.operator;

/**
 * Joins two compatible solutions into one holding the bindings of both.
 */
public interface SolutionJoiner {

	/**
	 * @param theLeft  a solution
	 * @param theRight a solution compatible with the left one
	 * @return the solution with the bindings of both
	 */
	Solution join(Solution theLeft, Solution theRight);
}
