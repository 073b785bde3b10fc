/*
 * Declares a plan node over a list of child nodes with one join key and a join type. Its builder
 * takes the children as a list or as varargs, and sets the key and type.
 */
package com.selrobex.drasator.plan;

import java.util.List;

public interface NaryJoinPlanNode extends NaryPlanNode {

    int getJoinKey();

    JoinType getJoinType();

    @Override
    NaryJoinPlanNodeBuilder toBuilder();

    @Override
    List<PlanNode> getChildNodes();

    interface NaryJoinPlanNodeBuilder extends NaryPlanNode.NaryPlanNodeBuilder<NaryJoinPlanNode> {

        NaryJoinPlanNodeBuilder children(final List<PlanNode> theChildren);

        @Override
        NaryJoinPlanNodeBuilder children(final PlanNode... theChildren);

        NaryJoinPlanNodeBuilder joinKey(final int theJoinKey);

        NaryJoinPlanNodeBuilder joinType(final JoinType theJoinType);
    }
}
