/*
 * Declares the plan node type for a union of child plans. It narrows the inherited n-ary
 * accessors, copy and builder to union-specific types, and the nested builder overrides its
 * setters for the same reason, so calls can chain without casts.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;

/**
 * A union of other {@link PlanNode}s.
 */
public interface UnionPlanNode extends NaryPlanNode {

    @Override
    List<PlanNode> getChildNodes();

    @Override
    UnionPlanNodeBuilder toBuilder();

    /**
     * @see PlanNode#copy()
     */
    @Override
    UnionPlanNode copy();

    interface UnionPlanNodeBuilder extends NaryPlanNodeBuilder<UnionPlanNode> {
        @Override
        UnionPlanNodeBuilder children(Iterable<? extends PlanNode> theChildren);
        @Override
        UnionPlanNodeBuilder children(PlanNode... theChildren);
        @Override
        UnionPlanNodeBuilder cost(double theCost);
        @Override
        UnionPlanNodeBuilder cardinality(Cardinality theCardinality);
    }
}
