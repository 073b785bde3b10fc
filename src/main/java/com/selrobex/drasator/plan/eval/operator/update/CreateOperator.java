package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for CREATE.
 */
public interface CreateOperator extends GraphUpdateOperator {
}
