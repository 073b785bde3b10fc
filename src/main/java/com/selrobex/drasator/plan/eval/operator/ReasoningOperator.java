package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator applying reasoning to the solutions of its argument.
 */
public interface ReasoningOperator extends UnaryOperator, BindsVariables {
}
