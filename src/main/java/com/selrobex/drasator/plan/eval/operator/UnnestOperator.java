/*
 * Operator turning each array from getSource into one solution per element.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

/**
 * Unnests the array given by the source expression into one solution per element.
 */
public interface UnnestOperator extends UnaryOperator, BindsVariables {

	/**
	 * The variable each element of the array is bound to.
	 */
	int getTargetVar();

	/**
	 * @return the variable bound to the position of the element, or -1
	 */
	int getIndexVar();

	Expression getSource();
}
