package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for LOAD.
 */
public interface LoadOperator extends GraphUpdateOperator {
}
