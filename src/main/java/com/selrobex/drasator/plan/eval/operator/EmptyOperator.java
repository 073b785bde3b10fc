package com.selrobex.drasator.plan.eval.operator;

/**
 * The operator giving no solution.
 */
public interface EmptyOperator extends Operator {
}
