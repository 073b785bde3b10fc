package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A simple leaf plan node with a static set of bindings.
 */
public interface ValuesPlanNode extends PlanNode, BindingPlanNode, LeafNode {

    /**
     * Returns the list of Bindings from this node.
     *
     * @see ValuesPlanNodeBuilder
     */
    ImmutableList<Bindings> getBindings();

    /**
     * Returns the ids of the variables of this node
     */
    ImmutableSet<Integer> getVars();

    @Override
    ValuesPlanNodeBuilder toBuilder();

    /**
     * @see PlanNode#copy()
     */
    @Override
    ValuesPlanNode copy();

    interface ValuesPlanNodeBuilder extends PlanNodeBuilder<ValuesPlanNode> {

        Iterable<Bindings> getBindings();

        Iterable<Integer> getVars();

        /**
         * Variables and bindings are set in one call so that the two stay consistent with each
         * other.
         */
        ValuesPlanNodeBuilder setBindings(final Iterable<Integer> theVars, final Iterable<Bindings> theBindings);

        @Override
        ValuesPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        ValuesPlanNodeBuilder cost(double theCost);

    }

    /**
     * A wrapper iterator for an individual instance of the bindings block.  A copy of this object can
     * be made with {@link #copy()}.
     */
    interface Bindings extends Iterable<Binding>, Copyable<Bindings> {

        /**
         * Takes an index, whereas get takes a variable id.
         */
        boolean isBound(final int theIndex);

        /**
         * Gets the binding of the indicated variable
         */
        Value get(int theVarId);

        boolean isEmpty();
    }

    /**
     * A single pairing of a variable id with its bound value. It can be copied like Bindings.
     */
    interface Binding extends Copyable<Binding> {
        int getVariable();

        Value getValue();
    }
}
