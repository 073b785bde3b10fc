/*
 * Operator that keeps the argument's solutions satisfying the expression returned by
 * getConstraint.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

/**
 * The solutions of its argument for which the condition holds.
 */
public interface FilterOperator extends UnaryOperator {

	Expression getConstraint();
}
