package com.selrobex.drasator.plan.eval.operator;

/**
 * LIMIT and OFFSET over the solutions of its argument.
 */
public interface SliceOperator extends UnaryOperator {

	/**
	 * @return whether there is a limit
	 */
	boolean hasLimit();
}
