package com.selrobex.drasator.plan.eval.operator;

/**
 * The union {@link Operator}, which combines the results of its arguments into a single sequence.
 */
public interface UnionOperator extends NaryOperator {
}
