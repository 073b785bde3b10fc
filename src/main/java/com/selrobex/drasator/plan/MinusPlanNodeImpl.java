/*
 * Implements the minus plan node. The builder collects left, right, evaluation, cost and
 * cardinality, and createNode passes them to the private constructor; toBuilder and copy start
 * from an existing node. Position and assured variables come only from the left input, while the
 * all-vars set joins both inputs. An evaluation left unset is not fixed at build time;
 * getEvaluation works it out from the inputs on each call.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

final class MinusPlanNodeImpl extends AbstractBinaryPlanNode implements MinusPlanNode {

    /**
     * May be null, meaning getEvaluation picks a strategy. toBuilder carries the null forward, so
     * a rebuilt node picks again.
     */
    private final MinusPlanNode.Evaluation mEval;

    private MinusPlanNodeImpl(final MinusPlanNodeImpl theNode) {
        super(theNode);
        mEval = theNode.mEval;
    }

    private MinusPlanNodeImpl(final PlanNode theLeftArg,
                              final PlanNode theRightArg,
                              final Evaluation theEval,
                              double theCost,
                              Cardinality theCardinality) {
        // All-vars is left then right with duplicates kept once: left {1,2} and right {2,3} give
        // {1,2,3}. Assured stays the left's set.
        super(theLeftArg,
              theRightArg,
              theCost,
              theCardinality,
              theLeftArg.getSubjectVars(),
              theLeftArg.getPredicateVars(),
              theLeftArg.getObjectVars(),
              theLeftArg.getContextVars(),
              theLeftArg.getAssuredVars(),
              ImmutableSet.<Integer>builder().addAll(theLeftArg.getAllVars()).addAll(theRightArg.getAllVars()).build());
        mEval = theEval;
    }

    @Override
    public SortType getSortType() {
        // We can copy the sort order of the left argument
        return getLeft().getSortType();
    }

    @Override
    public MinusPlanNode.Evaluation getEvaluation() {
        // Left assured {1} with right assured {2} shares nothing, giving Loop. Left {1,2} with
        // right {2} and compatible sort types gives SortedHashLookup; with incompatible sort types
        // it gives HashLookup. SkipLookup and BindLookup are returned only when set explicitly.
        if (mEval == null) {
            // TODO improve choice
            // No assured common variables then can only do a loop
            if (Sets.intersection(getLeft().getAssuredVars(), getRight().getAssuredVars()).isEmpty()) {
                return Evaluation.Loop;
            }
            // If both sides are sorted compatibly, use a sorted hash lookup
            else if (getLeft().getSortType().isCompatible(getRight().getSortType())) {
                return Evaluation.SortedHashLookup;
            }
            // try checking left elements against right hash table
            else {
                return Evaluation.HashLookup;
            }
        }
        else {
            return mEval;
        }
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Minus;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public MinusPlanNode.MinusPlanNodeBuilder toBuilder() {

        return new MinusPlanNodeBuilderImpl()
                .left(getLeft())
                .right(getRight())
                .evaluation(mEval)
                .cost(mCost)
                .cardinality(mCardinality);
    }

    @Override
    public MinusPlanNode copy() {
        return new MinusPlanNodeImpl(this);
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof MinusPlanNodeImpl;
    }

    @Override
    public String toString() {
        // The evaluation is printed only when set explicitly, so a node relying on the computed
        // choice prints without one.
        return "Minus(" + (mEval == null ? "" : mEval.name() + ", ") + "card=" + getCardinality() + ", cost=" + getCost() + ")";
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == null)
            return false;
        if (theObj == this) {
            return true;
        }
        // Accepts any MinusPlanNode, not only this class, then defers to the base class
        // comparison; mEval is not compared here.
        return theObj instanceof MinusPlanNode && super.equals(theObj);
    }

    @Override
    public int hashCode() {
        // Uses only type and both inputs, so nodes that differ in evaluation, cost or cardinality
        // share a hash code.
        return Objects.hashCode(getType(), getLeft(), getRight());
    }

    final static class MinusPlanNodeBuilderImpl extends AbstractBinaryPlanNodeBuilder<MinusPlanNode> implements MinusPlanNode.MinusPlanNodeBuilder {

        private Evaluation mEval;

        MinusPlanNodeBuilderImpl() {}

        @Override
        public MinusPlanNodeBuilder evaluation(final Evaluation theEval) {
            mEval = theEval;

            return this;
        }

        @Override
        public MinusPlanNode.MinusPlanNodeBuilder left(PlanNode theLeft) {
            // The casts turn the base builder's return type back into the minus builder, so
            // chained calls can still reach evaluation.
            return (MinusPlanNode.MinusPlanNodeBuilder) super.left(theLeft);
        }

        @Override
        public MinusPlanNode.MinusPlanNodeBuilder right(PlanNode theRight) {
            return (MinusPlanNode.MinusPlanNodeBuilder) super.right(theRight);
        }

        @Override
        public MinusPlanNode.MinusPlanNodeBuilder cardinality(Cardinality theCardinality) {
            return (MinusPlanNode.MinusPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public MinusPlanNode.MinusPlanNodeBuilder cost(double theCost) {
            return (MinusPlanNode.MinusPlanNodeBuilder) super.cost(theCost);
        }

        @Override
        protected MinusPlanNode createNode() {
            return new MinusPlanNodeImpl(mLeft, mRight, mEval, mCost, mCardinality);
        }
    }
}
