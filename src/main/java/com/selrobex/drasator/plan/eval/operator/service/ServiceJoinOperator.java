package com.selrobex.drasator.plan.eval.operator.service;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.DelegatingOperator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

import java.util.List;

/**
 * An operator which performs a join against solutions obtained from SERVICE queries
 */

public interface ServiceJoinOperator extends UnaryOperator, BindsVariables {

    /**
     * Get the service queries that this operator will evaluate
     */
    List<ServiceQuery> getServiceQueries();

    /**
     * Wraps theArg so that closing the wrapper does nothing and theArg stays open. Whoever created
     * theArg still has to close it. A null argument gives null back.
     */
    static Operator nonClosingDelegate(final Operator theArg) {
        return theArg == null
                ? null
                : new DelegatingOperator(theArg) {
                    @Override
                    public void close() throws OperatorException {
                        //ignore
                    }
                };
    }
}
