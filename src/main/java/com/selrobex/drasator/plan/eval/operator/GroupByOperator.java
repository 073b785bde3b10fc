package com.selrobex.drasator.plan.eval.operator;

import java.util.Set;

/**
 * GROUP BY (with the aggregates) over the solutions of its argument.
 */
public interface GroupByOperator extends UnaryOperator {

	/**
	 * @return the variables the solutions are grouped by
	 */
	Set<Integer> getGroupVars();
}
