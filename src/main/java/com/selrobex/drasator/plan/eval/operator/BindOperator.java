package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * A Bind Operator is used for SPARQL-based binding only.
 */
public interface BindOperator extends UnaryOperator, BindsVariables {

    /**
     * The variable bindings:  variable number to binding mapping.
     *
     * @return variable number to binder mapping
     */
    ImmutableMap<Integer, Expression> getBindings();

}
