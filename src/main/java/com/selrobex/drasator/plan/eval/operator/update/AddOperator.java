package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for ADD.
 */
public interface AddOperator extends GraphUpdateOperator {
}
