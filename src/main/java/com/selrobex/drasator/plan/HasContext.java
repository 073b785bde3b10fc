package com.selrobex.drasator.plan;

/**
 * A plan node that has an associated context term.
 *
 */
public interface HasContext extends PlanNode {
    /**
     * The context term of this node's pattern.
     */
    QueryTerm getContext();

    @Override
    abstract HasContextBuilder<?> toBuilder();

    interface HasContextBuilder<T extends HasContext> extends PlanNodeBuilder<T> {
        /**
         * Sets the context term of the node to build.
         */
        HasContextBuilder<T> context(QueryTerm context);
    }
}
