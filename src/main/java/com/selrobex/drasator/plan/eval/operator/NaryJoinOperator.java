package com.selrobex.drasator.plan.eval.operator;

/**
 * A join of several operators sorted by the same join variable.
 */
public interface NaryJoinOperator extends NaryOperator {

	/**
	 * @return the variable of the join
	 */
	int getJoinKey();
}
