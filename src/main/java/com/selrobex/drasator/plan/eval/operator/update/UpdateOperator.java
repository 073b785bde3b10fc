package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * An operator performing a SPARQL Update operation.
 */
public interface UpdateOperator extends Operator {
}
