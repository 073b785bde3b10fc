package com.selrobex.drasator.plan.eval.operator;

/**
 * The solutions of a VALUES block.
 */
public interface ValuesOperator extends Operator, BindsVariables {
}
