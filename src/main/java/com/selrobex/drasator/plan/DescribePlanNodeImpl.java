/*
 * Represents a describe step placed over a single input plan node. It carries the describe
 * strategy and the four variables (subject, predicate, object, context) that the describe
 * projects. The node takes its cost, cardinality and per-position variable sets from its input,
 * but its assured and all-variable sets are exactly the four projected variables. Nodes are made
 * through the nested builder, which validates the variables before creating the node; toBuilder
 * and copy reproduce an existing node's strategy and variables.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.describe.DefaultDescribeStrategy;
import com.selrobex.drasator.plan.describe.DescribeStrategy;

import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A terminal plan node in the type of describe
 *
 */
public final class DescribePlanNodeImpl extends AbstractUnaryPlanNode implements DescribePlanNode {

    private final DescribeStrategy mDescribeStrategy;
    private final int mSubjectVar;
    private final int mPredicateVar;
    private final int mObjectVar;
    private final int mContextVar;

    private DescribePlanNodeImpl(final PlanNode theArg,
                                 final DescribeStrategy theDescribeStrategy,
                                 final int theSubjectVar,
                                 final int thePredicateVar,
                                 final int theObjectVar,
                                 final int theContextVar,
                                 ImmutableSet<Integer> theAssuredVars,
                                 ImmutableSet<Integer> theAllVars) {
        // Cost, cardinality and the subject, predicate, object and context var sets pass through
        // from theArg unchanged; only the assured and all-var sets come from the caller.
        super(theArg,
              theArg.getCost(),
              theArg.getCardinality(),
              theArg.getSubjectVars(),
              theArg.getPredicateVars(),
              theArg.getObjectVars(),
              theArg.getContextVars(),
              theAssuredVars,
              theAllVars);

        mDescribeStrategy = theDescribeStrategy;
        mSubjectVar = theSubjectVar;
        mPredicateVar = thePredicateVar;
        mObjectVar = theObjectVar;
        mContextVar = theContextVar;
    }

    /**
     * Copies field by field, so the strategy object itself is shared with the original.
     */
    private DescribePlanNodeImpl(final DescribePlanNodeImpl theNode) {
        super(theNode);

        mDescribeStrategy = theNode.mDescribeStrategy;
        mSubjectVar = theNode.mSubjectVar;
        mPredicateVar = theNode.mPredicateVar;
        mObjectVar = theNode.mObjectVar;
        mContextVar = theNode.mContextVar;
    }

    @Override
    public int getSubjectVar() {
        return mSubjectVar;
    }

    @Override
    public int getPredicateVar() {
        return mPredicateVar;
    }

    @Override
    public int getObjectVar() {
        return mObjectVar;
    }

    @Override
    public int getContextVar() {
        return mContextVar;
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof DescribePlanNodeImpl;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Describe;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public DescribeStrategy getDescribeStrategy() {
        return mDescribeStrategy;
    }

    @Override
    public DescribePlanNodeBuilder toBuilder() {
        return new DescribePlanNodeBuilderImpl(this)
                .strategy(mDescribeStrategy)
                .vars(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
    }

    @Override
    public PlanNode copy() {
        return new DescribePlanNodeImpl(this);
    }

    @Override
    public boolean equals(final Object atheO) {
        if (this == atheO) {
            return true;
        }
        // Because getClass() is compared, only exact DescribePlanNodeImpl instances can match; the
        // superclass state, the four vars and the strategy are then compared.
        if (atheO == null || getClass() != atheO.getClass()) {
            return false;
        }
        if (!super.equals(atheO)) {
            return false;
        }

        DescribePlanNodeImpl athat = (DescribePlanNodeImpl) atheO;

        return mSubjectVar == athat.mSubjectVar
            && mPredicateVar == athat.mPredicateVar
            && mObjectVar == athat.mObjectVar
            && mContextVar == athat.mContextVar
            && Objects.equals(mDescribeStrategy, athat.mDescribeStrategy);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal nodes hash alike.
        return Objects.hash(super.hashCode(), mDescribeStrategy, mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
    }

    @Override
    public String toString() {
        // Prints only the strategy, so nodes that differ in input or vars print the same text.
        return mDescribeStrategy.toString();
    }

    static final class DescribePlanNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<DescribePlanNode> implements DescribePlanNodeBuilder {

        /**
         * Used when neither strategy nor using is called.
         */
        private DescribeStrategy mDescribeStrategy = new DefaultDescribeStrategy();

        private int mSubjectVar;
        private int mPredicateVar;
        private int mObjectVar;
        private int mContextVar;

        DescribePlanNodeBuilderImpl() {
        }

        /**
         * Only the strategy is carried over here; the vars stay at 0 until vars() sets them, which
         * toBuilder does right after.
         */
        private DescribePlanNodeBuilderImpl(final DescribePlanNodeImpl theDescribePlanNode) {
            super(theDescribePlanNode);

            mDescribeStrategy = theDescribePlanNode.mDescribeStrategy;
        }

        /**
         * Unlike using, this accepts null without any check.
         */
        @Override
        public DescribePlanNodeBuilder strategy(final DescribeStrategy theDescribeStrategy) {
            mDescribeStrategy = theDescribeStrategy;
            return this;
        }

        @Override
        public DescribePlanNodeBuilder vars(int theSubj, int thePred, int theObj, int theContext) {
            mSubjectVar = theSubj;
            mPredicateVar = thePred;
            mObjectVar = theObj;
            mContextVar = theContext;
            return this;
        }

        @Override
        public DescribePlanNodeBuilder using(final DescribeStrategy theDescribeStrategy) {
            // A null strategy is rejected with a NullPointerException that carries this message.
            mDescribeStrategy = Preconditions.checkNotNull(theDescribeStrategy, "DescribeStrategy cannot be null");
            return this;
        }

        @Override
        public DescribePlanNodeBuilderImpl arg(final PlanNode theNode) {
            // Casts the superclass result to this builder type so chained calls keep access to
            // strategy, vars and using.
            return (DescribePlanNodeBuilderImpl) super.arg(theNode);
        }

        @Override
        public DescribePlanNodeBuilderImpl cardinality(final Cardinality theCardinality) {
            return (DescribePlanNodeBuilderImpl) super.cardinality(theCardinality);
        }

        @Override
        public DescribePlanNodeBuilderImpl cost(final double theCost) {
            return (DescribePlanNodeBuilderImpl) super.cost(theCost);
        }

        @Override
        protected void validate() {
            super.validate();

            // Runs the superclass checks first, then requires each var to be zero or greater,
            // otherwise it throws IllegalStateException.
            Preconditions.checkState(mSubjectVar >= 0 && mPredicateVar >= 0 && mObjectVar >= 0 && mContextVar >= 0,
                    "Must specify variables for the projection of the describe");
        }

        @Override
        protected DescribePlanNode createNode() {
            // ImmutableSet.of drops duplicates, so vars 0,1,2,0 give {0,1,2}; the same set serves
            // as both the assured vars and all vars.
            final ImmutableSet<Integer> aVars = ImmutableSet.of(mSubjectVar, mPredicateVar, mObjectVar, mContextVar);
            return new DescribePlanNodeImpl(mArg, mDescribeStrategy, mSubjectVar, mPredicateVar, mObjectVar, mContextVar, aVars, aVars);
        }
    }
}
