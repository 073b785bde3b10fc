package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for COPY.
 */
public interface CopyOperator extends GraphUpdateOperator {
}
