package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * An expression that can give its result as a dictionary id without materializing the value.
 */
public interface ProvidesLong extends Expression {

	/**
	 * @param theSolution the solution
	 * @return the id of the value of this expression in the solution's dictionary
	 */
	long longValue(ValueSolution theSolution);

	/**
	 * Reads the value of this expression in the given solution into the cursor.
	 *
	 * @param theCursor   the cursor to fill
	 * @param theSolution the solution
	 */
	void readValue(Solution.VariableCursor theCursor, Solution theSolution);
}
