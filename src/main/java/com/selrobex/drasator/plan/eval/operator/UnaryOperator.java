package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator with a single argument operator.
 */
public interface UnaryOperator extends Operator {

	/**
	 * @return the argument of this operator
	 */
	Operator getArg();

	/**
	 * @param theArg the new argument
	 * @return a copy of this operator over the given argument
	 */
	UnaryOperator copyForArgument(Operator theArg);
}
