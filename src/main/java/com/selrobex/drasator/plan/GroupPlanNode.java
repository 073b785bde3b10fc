package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.aggregates.Aggregate;

import java.util.Collection;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Groups the argument's results. Group variables and aggregate keys are integer variables.
 */
public interface GroupPlanNode extends UnaryPlanNode {

    /**
     * Returns the set of variables over which results are grouped.
     *
     * @return the set of variables over which results are grouped
     */
    ImmutableSet<Integer> getGroupVars();

    /**
     * Returns any aggregate operations that are applied to the results of the argument plan.
     *
     * @return any aggregate operations that are applied to the results of the argument plan.
     */
    ImmutableMap<Integer, Aggregate> getAggregates();

    @Override
    GroupPlanNode copy();

    @Override
    GroupPlanNodeBuilder toBuilder();

    interface GroupPlanNodeBuilder extends UnaryPlanNodeBuilder<GroupPlanNode> {
        /**
         * Replaces any grouping variables set earlier; addGroupBy adds a single one.
         */
        GroupPlanNodeBuilder by(Collection<Integer> groupVars);

        /**
         * Replaces the aggregates set earlier; withAggregate adds or overwrites one entry.
         */
        GroupPlanNodeBuilder withAggregates(Map<Integer, Aggregate> aggregates);

        GroupPlanNodeBuilder withAggregate(Integer var, Aggregate aggregate);

        GroupPlanNodeBuilder addGroupBy(int var);

        boolean isAggregatedVar(final int theVar);
        boolean isGroupedBy(final int theVar);

        /**
         * Snapshots of the builder's current state.
         */
        ImmutableSet<Integer> getGroupVars();

        ImmutableMap<Integer, Aggregate> getAggregates();

        @Override
        GroupPlanNodeBuilder arg(PlanNode child);

        @Override
        GroupPlanNodeBuilder cardinality(Cardinality c);

        @Override
        GroupPlanNodeBuilder cost(double cost);
    }
}
