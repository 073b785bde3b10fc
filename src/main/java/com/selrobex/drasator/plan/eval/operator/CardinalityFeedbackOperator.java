package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator that reports the actual cardinality of its argument, so that misestimations of the
 * cardinality are fed back to the statistics.
 */
public interface CardinalityFeedbackOperator {
}
