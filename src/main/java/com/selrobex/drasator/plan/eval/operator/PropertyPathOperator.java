package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.QueryTerm;

public interface PropertyPathOperator extends Operator, BindsVariables, Copyable<PropertyPathOperator> {
    QueryTerm getStart();
    QueryTerm getEnd();

    /**
     * the context for the property path, or null if it is the default graph.
     *
     * @return the context
     */
    QueryTerm getContext();

    /**
     * Operator for computing the start set
     *
     * @return the start operator
     */
    Operator getStartOperator();

    /**
     * Covariant copy, so callers get a PropertyPathOperator without a cast.
     */
    @Override
    PropertyPathOperator copy();
}
