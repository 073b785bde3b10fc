/*
 * Immutable plan node holding an ordered list of update plan nodes together with the namespaces
 * they were planned under. Instances change only through the nested builder, which starts from an
 * existing node's fields and produces a new node. Equality and hashing use exactly those two
 * fields, so two sequences are equal only when their updates match in the same order and their
 * namespaces match.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.AbstractPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Namespaces;

import java.util.List;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

final class UpdateSequencePlanNodeImpl extends AbstractPlanNode implements UpdateSequencePlanNode {

    private final ImmutableList<UpdatePlanNode> mUpdates;

    private final Namespaces mNamespaces;

    /**
     * The base class gets two fixed 1.0 values and six empty sets no matter which updates are
     * passed. The updates are copied into an immutable list, so later changes to the caller's
     * iterable do not reach this node.
     */
    public UpdateSequencePlanNodeImpl(Namespaces theNamespaces, Iterable<UpdatePlanNode> thePlanNodes) {
        super(1.0, 1.0, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
        mNamespaces = theNamespaces;
        mUpdates = ImmutableList.copyOf(thePlanNodes);
    }

    /**
     * Used by copy(); it shares the same immutable list and namespaces instead of copying them
     * again.
     */
    UpdateSequencePlanNodeImpl(UpdateSequencePlanNodeImpl theNode) {
        super(theNode);
        mNamespaces = theNode.mNamespaces;
        mUpdates = theNode.mUpdates;
    }

    @Override
    public List<UpdatePlanNode> getUpdates() {
        return mUpdates;
    }

    @Override
    protected boolean canEquals(Object theObj) {
        return theObj instanceof UpdateSequencePlanNodeImpl;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mUpdates, mNamespaces);
    }

    /**
     * The cast relies on super.equals having accepted only matching node types, which canEquals
     * reports for this class. Updates and namespaces are then compared, the same pair that
     * hashCode hashes.
     */
    @Override
    public boolean equals(Object theObj) {
        if (super.equals(theObj)) {
            UpdateSequencePlanNodeImpl aNode = (UpdateSequencePlanNodeImpl) theObj;
            return mUpdates.equals(aNode.mUpdates) && mNamespaces.equals(aNode.mNamespaces);
        }
        return false;
    }

    @Override
    public Namespaces getNamespaces() {
        return mNamespaces;
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Update;
    }

    @Override
    public UpdateSequencePlanNodeBuilder toBuilder() {
        return new UpdateSequencePlanNodeBuilderImpl(this);
    }

    @Override
    public PlanNode copy() {
        return new UpdateSequencePlanNodeImpl(this);
    }

    /**
     * Edits a sequence node without touching it: the fields start as the source node's values,
     * setters replace them, and createNode passes them to the public constructor, which copies the
     * list once more.
     */
    private static class UpdateSequencePlanNodeBuilderImpl extends AbstractUpdatePlanNodeBuilder<UpdateSequencePlanNode> implements UpdateSequencePlanNodeBuilder {

        private ImmutableList<UpdatePlanNode> mUpdates;

        private Namespaces mNamespaces;

        public UpdateSequencePlanNodeBuilderImpl(UpdateSequencePlanNodeImpl theUpdateSequencePlanNode) {
            mNamespaces = theUpdateSequencePlanNode.mNamespaces;
            mUpdates = theUpdateSequencePlanNode.mUpdates;
        }

        @Override
        public UpdateSequencePlanNodeBuilder namespaces(Namespaces theNamespaces) {
            mNamespaces = theNamespaces ;
            return this;
        }

        @Override
        public UpdateSequencePlanNodeBuilder updates(Iterable<UpdatePlanNode> theUpdates) {
            mUpdates = ImmutableList.copyOf(theUpdates);
            return this;
        }

        @Override
        protected UpdateSequencePlanNode createNode() {
            return new UpdateSequencePlanNodeImpl(mNamespaces, mUpdates);
        }
    }
}
