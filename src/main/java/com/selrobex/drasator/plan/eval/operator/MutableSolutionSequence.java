package com.selrobex.drasator.plan.eval.operator;

/**
 * A sequence of solutions that solutions can be added to and removed from.
 */
public interface MutableSolutionSequence extends SolutionSequence {

	/**
	 * @return whether the solution was added
	 */
	boolean add(Solution theSolution) throws OperatorException;

	/**
	 * @return whether the solution was removed
	 */
	boolean remove(Solution theSolution) throws OperatorException;
}
