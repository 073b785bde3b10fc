package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * The BindPlanNode introduces one or more new Variables binds to the specified Expressions.
 */
public interface BindPlanNode extends ConstantSortedPlanNode, BindingPlanNode {

    /**
     * Returns the mapping between variables and the Expressions that provide the values for the variables.
     *
     * @return an immutable map of Variable Name to an Expression Object.
     */
    ImmutableMap<Integer, Expression> getBindings();

    /** {@inheritDoc} */
    @Override
    BindPlanNodeBuilder toBuilder();

    /**
     * The setters inherited from the parent builder are redeclared to return BindPlanNodeBuilder.
     * That lets calls chain without casting back from the parent builder type.
     */
    interface BindPlanNodeBuilder extends ConstantSortedPlanNode.ConstantSortedPlanNodeBuilder<BindPlanNode> {

        /**
         * The bindings gathered so far, mapping each integer variable id to the expression that
         * computes it. bindTo with a null expression removes an entry.
         */
        ImmutableMap<Integer, Expression> getBindings();

        /**
         * Bind the given variable name to the given expression. A null expression removes the binding.
         *
         * @param theOutput        the name of the output variable
         * @param theValueProvider the expression that will be evaluated for each input binding to produce the value of the variable.
         * @return this builder
         */
        BindPlanNodeBuilder bindTo(int theOutput, Expression theValueProvider);

        /**
         * Bind the variable names to the Expressions in the given {@code theBindings}.
         *
         * @param theBindings the bindings to add.
         * @return this builder
         */
        BindPlanNodeBuilder bindAll(Iterable<Map.Entry<Integer, ? extends Expression>> theBindings);

        /**
         * Bind the given variables to their associated Expressions as given by the {@code theBindings} map.
         *
         * @param theBindings the variables and expressions to add as a mapping.
         * @return this builder
         */
        BindPlanNodeBuilder bindAll(Map<Integer, ? extends Expression> theBindings);

        /** {@inheritDoc} */
        @Override
        BindPlanNodeBuilder arg(PlanNode theNode);

        /** {@inheritDoc} */
        @Override
        BindPlanNodeBuilder cardinality(Cardinality theCardinality);

        /** {@inheritDoc} */
        @Override
        BindPlanNodeBuilder cost(double theCost);

        /** {@inheritDoc} */
        @Override
        BindPlanNodeBuilder sortType(SortType theSortType);
    }
}
