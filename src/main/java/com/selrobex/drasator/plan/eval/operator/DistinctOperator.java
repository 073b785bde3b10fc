package com.selrobex.drasator.plan.eval.operator;

/**
 * The solutions of its argument without duplicates.
 */
public interface DistinctOperator extends UnaryOperator {
}
