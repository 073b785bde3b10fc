/*
 * Plan node interface for nodes with any number of children; arity is the size of the child
 * collection, and builders accept children as an iterable or varargs.
 */
package com.selrobex.drasator.plan;

import java.util.Collection;

public interface NaryPlanNode extends PlanNode {

    Collection<PlanNode> getChildNodes();

    default int getArity() {
        return getChildNodes().size();
    }

    @Override
    NaryPlanNodeBuilder<?> toBuilder();

    interface NaryPlanNodeBuilder<T extends PlanNode> extends PlanNodeBuilder<T> {

        NaryPlanNodeBuilder<T> children(final Iterable<? extends PlanNode> theChildren);

        NaryPlanNodeBuilder<T> children(final PlanNode... theChildren);
    }
}
