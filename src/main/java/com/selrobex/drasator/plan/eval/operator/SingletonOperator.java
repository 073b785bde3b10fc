package com.selrobex.drasator.plan.eval.operator;

/**
 * The operator giving the single empty solution.
 */
public interface SingletonOperator extends Operator {

	/**
	 * @return the solution this operator gives
	 */
	Solution getSolution();
}
