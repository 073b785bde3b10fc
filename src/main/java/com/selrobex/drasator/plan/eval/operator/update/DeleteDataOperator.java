package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for DELETE DATA.
 */
public interface DeleteDataOperator extends DataUpdateOperator {
}
