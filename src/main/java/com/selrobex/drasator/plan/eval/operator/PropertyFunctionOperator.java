package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator evaluating a property function.
 */
public interface PropertyFunctionOperator extends Operator, BindsVariables {
}
