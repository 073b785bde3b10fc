package com.selrobex.drasator.plan.eval.operator;

/**
 * An operator reading the solutions of a basic graph pattern from a BGP index.
 */
public interface BGPIndexOperator extends Operator, BindsVariables {
}
