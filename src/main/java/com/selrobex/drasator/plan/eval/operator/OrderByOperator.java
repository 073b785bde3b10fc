package com.selrobex.drasator.plan.eval.operator;

/**
 * ORDER BY over the solutions of its argument.
 */
public interface OrderByOperator extends UnaryOperator {
}
