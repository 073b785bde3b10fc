package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for CLEAR.
 */
public interface ClearOperator extends GraphUpdateOperator {
}
