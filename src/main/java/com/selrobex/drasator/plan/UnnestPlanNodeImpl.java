/*
 * Implements a plan node that unnests a source expression into a target variable on top of a
 * single argument node, optionally also binding an index variable. The builder takes the target
 * and source through unnest, the optional index through index, and the argument, cost and
 * cardinality through the other setters. validate requires a target of at least zero and a
 * non-null source. createNode copies the argument's positional variable sets and adds the target,
 * and the index when set, to both the assured and all-variable sets. The constructor then merges
 * variables of the source expression in through PlanUtil.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.SPARQLRenderer;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class UnnestPlanNodeImpl extends AbstractUnaryPlanNode implements UnnestPlanNode {

    private final int mTargetVar;
    /**
     * -1 means no index variable; toString and the builder's createNode both test for a value of
     * at least zero.
     */
    private final int mIndexVar;
    private final Expression mSource;

    protected UnnestPlanNodeImpl(final PlanNode theArg,
                                 final double theCost,
                                 final Cardinality theCardinality,
                                 final ImmutableSet<Integer> theSubjVars,
                                 final ImmutableSet<Integer> thePredVars,
                                 final ImmutableSet<Integer> theObjVars,
                                 final ImmutableSet<Integer> theContextVars,
                                 final ImmutableSet<Integer> theAssuredVars,
                                 final ImmutableSet<Integer> theAllVars,
                                 final int targetVar,
                                 final Expression source) {
        // Builds a node without an index variable by passing -1 to the full constructor.
        this(theArg, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars, targetVar, source, -1);
    }

    protected UnnestPlanNodeImpl(final PlanNode theArg,
                                 final double theCost,
                                 final Cardinality theCardinality,
                                 final ImmutableSet<Integer> theSubjVars,
                                 final ImmutableSet<Integer> thePredVars,
                                 final ImmutableSet<Integer> theObjVars,
                                 final ImmutableSet<Integer> theContextVars,
                                 final ImmutableSet<Integer> theAssuredVars,
                                 final ImmutableSet<Integer> theAllVars,
                                 final int targetVar,
                                 final Expression source, final int indexVar) {
        // The all-variables set passed up is theAllVars combined with the source expression
        // through PlanUtil.getAllVariables, so it may include variables named by the source.
        super(theArg,
              theCost,
              theCardinality,
              theSubjVars,
              thePredVars,
              theObjVars,
              theContextVars,
              theAssuredVars,
              PlanUtil.getAllVariables(theAllVars, source));

        mTargetVar = targetVar;
        mSource = source;
        mIndexVar = indexVar;
    }

    /**
     * Used by copy(); the target, index and source reference are taken from the given node as they
     * are.
     */
    private UnnestPlanNodeImpl(final UnnestPlanNodeImpl theNode) {
        super(theNode);
        mTargetVar = theNode.mTargetVar;
        mSource = theNode.mSource;
        mIndexVar = theNode.mIndexVar;
    }

    @Override
    public SortType getSortType() {
        // The sort type is read from the argument on each call instead of being stored on this
        // node.
        return getArg().getSortType();
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof UnnestPlanNode;
    }

    @Override
    public int getTargetVar() {
        return mTargetVar;
    }

    @Override
    public int getIndexVar() {
        return mIndexVar;
    }

    @Override
    public Expression getSource() {
        return mSource;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Unnest;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public UnnestPlanNodeBuilder toBuilder() {
        // Replays target, source, index, argument, cost and cardinality into a fresh builder;
        // createNode then rebuilds the variable sets from the argument.
        return new UnnestPlanNodeImplBuilder()
                .unnest(mTargetVar, mSource)
                .index(mIndexVar)
                .arg(getArg())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    public UnnestPlanNode copy() {
        return new UnnestPlanNodeImpl(this);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof UnnestPlanNode) {
            final UnnestPlanNode aNode = (UnnestPlanNode) theObj;

            // The target variable and source expression are checked on top of the parent's
            // comparison; hashCode below combines the same two fields with the parent hash.
            return mTargetVar == aNode.getTargetVar() && mSource.equals(aNode.getSource()) && super.equals(theObj);
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mTargetVar, mSource, super.hashCode());
    }

    @Override
    public String toString() {
        final StringBuilder aBuilder = new StringBuilder("Unnest(");

        // For target 3 and index 4 the text reads Unnest(<rendered source> AS 3, array_index AS
        // 4); with no index the array_index part is left out.
        aBuilder.append(SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(PlanVarInfo.EMPTY, mSource))
                .append(" AS ").append(mTargetVar);

        if (mIndexVar >= 0) {
            aBuilder.append(", array_index AS ").append(mIndexVar);
        }

        aBuilder.append(')');

        return aBuilder.toString();
    }

    static final class UnnestPlanNodeImplBuilder extends AbstractUnaryPlanNodeBuilder<UnnestPlanNode> implements UnnestPlanNodeBuilder {

        /**
         * Both start at -1: a target left unset fails validate, and an index left unset means the
         * node binds no index variable.
         */
        private int mTargetVar = -1;
        private int mIndexVar = -1;
        private Expression mSource;

        @Override
        protected void validate() {
            // checkState throws IllegalStateException unless unnest was called with a non-negative
            // variable and a non-null source.
            Preconditions.checkState(mTargetVar >= 0, "Unnest requires variable");
            Preconditions.checkState(mSource != null, "Unnest requires source expression");

            super.validate();
        }

        @Override
        public UnnestPlanNodeBuilder unnest(final int var, final Expression source) {
            mTargetVar = var;
            mSource = source;

            return this;
        }

        @Override
        public UnnestPlanNodeBuilder index(final int var) {
            mIndexVar = var;

            return this;
        }

        @Override
        public UnnestPlanNodeBuilder arg(final PlanNode theNode) {
            super.arg(theNode);

            return this;
        }

        @Override
        public UnnestPlanNodeBuilder cardinality(final Cardinality theCardinality) {
            super.cardinality(theCardinality);

            return this;
        }

        @Override
        public UnnestPlanNodeBuilder cost(final double theCost) {
            super.cost(theCost);

            return this;
        }

        @Override
        protected UnnestPlanNode createNode() {
            final ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();
            final ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();

            // The target, and below it the index when set, join both the assured and all-variable
            // sets on top of the argument's own. Example: an argument with all variables {1,2},
            // target 5 and index 6 gives {1,2,5,6}.
            aAllVars.addAll(mArg.getAllVars());
            aAllVars.add(mTargetVar);
            aAssuredVars.addAll(mArg.getAssuredVars());
            aAssuredVars.add(mTargetVar);

            if (mIndexVar >= 0) {
                aAllVars.add(mIndexVar);
                aAssuredVars.add(mIndexVar);
            }

            // Subject, predicate, object and context sets pass through unchanged from the
            // argument.
            return new UnnestPlanNodeImpl(mArg,
                                          mCost,
                                          mCardinality,
                                          mArg.getSubjectVars(),
                                          mArg.getPredicateVars(),
                                          mArg.getObjectVars(),
                                          mArg.getContextVars(),
                                          aAssuredVars.build(),
                                          aAllVars.build(),
                                          mTargetVar,
                                          mSource,
                                          mIndexVar);
        }

        /**
         * Lets callers read the pending target and source before the node is built.
         */
        @Override
        public int getTargetVar() {
            return mTargetVar;
        }

        @Override
        public Expression getSource() {
            return mSource;
        }
    }
}
