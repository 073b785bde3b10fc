package com.selrobex.drasator.plan.eval.operator;

/**
 * Sorts the solutions of its argument by one variable.
 */
public interface SortOperator extends UnaryOperator {

	/**
	 * @return the variable the solutions are sorted by
	 */
	int getSortKey();
}
