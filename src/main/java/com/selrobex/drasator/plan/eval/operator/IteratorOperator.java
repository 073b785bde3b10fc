package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator over solutions given by an iterator (or a collection) rather than computed.
 */
public interface IteratorOperator extends Operator, BindsVariables {

	/**
	 * @return the number of solutions
	 */
	int getSize();
}
