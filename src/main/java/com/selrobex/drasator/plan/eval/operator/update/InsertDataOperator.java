package com.selrobex.drasator.plan.eval.operator.update;

/**
 * The operator for INSERT DATA.
 */
public interface InsertDataOperator extends DataUpdateOperator {
}
