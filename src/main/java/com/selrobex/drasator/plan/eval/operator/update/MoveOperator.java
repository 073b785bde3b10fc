package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for MOVE.
 */
public interface MoveOperator extends GraphUpdateOperator {
}
