/*
 * An index scan that binds variables from subject, predicate, object and context terms, using a
 * chosen index order and set of named graphs.
 */
package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Set;

/**
 * A operator that scans the statement indexes to produce bindings.
 */
public interface ScanOperator extends Operator, BindsVariables {

    enum SkipBy {
        X, Y, Z, C, NONE;
    }

    QueryTerm getSubject();

    QueryTerm getPredicate();

    QueryTerm getObject();

    QueryTerm getContext();

    IndexOrder getIndexOrder();

    QuadContexts getNamedGraphs();

    /**
     * Every variable the scan outputs counts as bound by it.
     */
    @Override
    default Set<Integer> getBoundVars() {
        return getVars();
    }
}
