package com.selrobex.drasator.query.paths;

import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * <p>An iterator over a set of nodes that are reachable over certain paths.</p>
 */
public interface ReachableNodeIterator extends SkippingLongIterator, ContextAware {

    /**
     * <p>Return the value of the start node, for which nodes are enumerated </p>
     */
    long getCurrentStart();

    @Override
    void close();

    /**
     * Operator producing the start nodes; implementations may return null.
     */
    Operator getStartOperator();
}
