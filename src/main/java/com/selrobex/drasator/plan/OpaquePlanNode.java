/*
 * Leaf node for work the planner cannot look into: it carries only a set of variables and a
 * cardinality, with cost fixed at positive infinity. The given variables serve as both the assured
 * and the full variable sets. The subject, predicate, object and context sets stay empty.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.Objects;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A placeholder query plan node for operations that can't be inspected locally.</p>
 *
 */
public class OpaquePlanNode extends AbstractPlanNode implements LeafNode {

    OpaquePlanNode(final OpaquePlanNode theNode) {
        // Assured vars are not read; both sets are rebuilt from the source's full variable set.
        this(theNode.getAllVars(), theNode.mCardinality);
    }

    OpaquePlanNode(final ImmutableSet<Integer> theVars, final Cardinality theCardinality) {
        super(Double.POSITIVE_INFINITY, theCardinality, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), theVars, theVars);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof OpaquePlanNode;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Opaque;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public OpaquePlanNode.OpaquePlanNodeBuilder toBuilder() {
        // Only the variables move to the builder; cardinality is not carried over.
        return new OpaquePlanNodeBuilder(getAllVars());
    }

    @Override
    public PlanNode copy() {
        return new OpaquePlanNode(this);
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) {
            return true;
        }
        if (atheO == null || getClass() != atheO.getClass()) {
            return false;
        }
        if (!super.equals(atheO)) {
            return false;
        }

        OpaquePlanNode athat = (OpaquePlanNode) atheO;

        // Beyond the parent's checks, both the full and assured variable sets must match; hashCode
        // uses only the full set, which equal nodes share.
        return getAllVars().equals(athat.getAllVars()) && getAssuredVars().equals(athat.getAssuredVars());

    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getAllVars());
    }

    @Override
    public String toString() {
        // Only cardinality is shown, not the variables.
        return "Opaque(" + getCardinality() + ')';
    }

    public static class OpaquePlanNodeBuilder extends AbstractPlanNodeBuilder<OpaquePlanNode> {

        final ImmutableSet<Integer> mVars;

        public OpaquePlanNodeBuilder(final ImmutableSet<Integer> theVars) {
            mVars = theVars;
        }

        @Override
        protected OpaquePlanNode createNode() {
            return new OpaquePlanNode(mVars, mCardinality);
        }
    }
}
