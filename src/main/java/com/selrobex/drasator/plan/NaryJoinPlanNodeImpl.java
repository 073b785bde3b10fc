/*
 * Builds and represents a merge join over two or more child plans that all join on one variable
 * key. The builder gathers children, key, cost and cardinality, and checks that there are at least
 * two children. It then unions every child's subject, predicate, object, context, assured and full
 * variable sets into the node's own sets. The node reports its sort order as sorted by the join
 * key. toBuilder feeds children, key, cost and cardinality back into a fresh builder, so a node
 * can be edited and rebuilt.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class NaryJoinPlanNodeImpl extends AbstractNaryPlanNode implements NaryJoinPlanNode {

    /**
     * Variable id the children are joined on; it also fixes the node's sort order.
     */
    private final int mJoinKey;

    NaryJoinPlanNodeImpl(final NaryJoinPlanNodeImpl theNode) {
        super(theNode);
        mJoinKey = theNode.getJoinKey();
    }

    private NaryJoinPlanNodeImpl(final double theCost,
                                 final Cardinality theCardinality,
                                 final ImmutableSet<Integer> theSubjVars,
                                 final ImmutableSet<Integer> thePredVars,
                                 final ImmutableSet<Integer> theObjVars,
                                 final ImmutableSet<Integer> theContextVars,
                                 final ImmutableSet<Integer> theAssuredVars,
                                 final ImmutableSet<Integer> theAllVars,
                                 final List<PlanNode> theChildNodes,
                                 final int theJoinKey) {
        // The join key is passed as the sort type too, so output is declared sorted on that key;
        // getSortType rebuilds the same value from mJoinKey.
        super(theChildNodes, SortType.by(theJoinKey), theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mJoinKey = theJoinKey;
    }

    @Override
    public SortType getSortType() {
        return SortType.by(mJoinKey);
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.NaryJoin;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public PlanNode copy() {
        return new NaryJoinPlanNodeImpl(this);
    }

    @Override
    public int getJoinKey() {
        return mJoinKey;
    }

    @Override
    public JoinType getJoinType() {
        return JoinType.NaryMerge;
    }

    @Override
    public NaryJoinPlanNode.NaryJoinPlanNodeBuilder toBuilder() {
        return new NaryJoinPlanNodeBuilderImpl()
                .children(getChildNodes())
                .joinKey(getJoinKey())
                .cost(getCost())
                .cardinality(getCardinality());
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof NaryJoinPlanNodeImpl;
    }

    @Override
    public int hashCode() {
        // The key is mixed into the parent hash, matching equals, which also compares the key.
        return Objects.hash(super.hashCode(), mJoinKey);
    }

    @Override
    public boolean equals(final Object theObj) {
        // The key is compared only once the parent's checks pass.
        if (super.equals(theObj)) {
            NaryJoinPlanNodeImpl aNode = (NaryJoinPlanNodeImpl) theObj;
            return mJoinKey == aNode.getJoinKey();
        }
        return false;
    }

    @Override
    public String toString() {
        return "NaryMergeJoin (key=" + mJoinKey + " card=" + getCardinality() + " cost=" + getCost() + ')';
    }

    static class NaryJoinPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<NaryJoinPlanNode> implements NaryJoinPlanNode.NaryJoinPlanNodeBuilder {

        private List<PlanNode> mChildren;
        /**
         * Starts at -1 and is passed to the node as is when joinKey is never called.
         */
        private int mJoinKey = -1;

        @Override
        public NaryJoinPlanNodeBuilderImpl children(final List<PlanNode> theChildren) {
            // Keeps the caller's list as given, whereas the other two overloads take an immutable
            // copy.
            mChildren = theChildren;
            return this;
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl children(final Iterable<? extends PlanNode> theChildren) {
            mChildren = ImmutableList.copyOf(theChildren);
            return this;
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl children(final PlanNode... theChildren) {
            mChildren = ImmutableList.copyOf(theChildren);
            return this;
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl joinKey(final int theJoinKey) {
            mJoinKey = theJoinKey;
            return this;
        }

        @Override
        public NaryJoinPlanNodeBuilderImpl joinType(final JoinType theJoinType) {
            // Any other join type fails at once; NaryMerge itself changes nothing, as it is the
            // only type this node reports.
            if (theJoinType != JoinType.NaryMerge) {
                throw new IllegalArgumentException("Only merge n-ary joins are supported");
            }
            return this;
        }

        @Override
        protected void validate() {
            // Checked before the parent's validation; a single child, or none, is rejected with
            // IllegalArgumentException.
            Preconditions.checkArgument(mChildren.size() >= 2, "N-ary join with less than two operands detected");
            super.validate();
        }

        @Override
        protected NaryJoinPlanNode createNode() {
            ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAssuredVars = ImmutableSet.builder();
            ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

            // Each set is the union over all children, with duplicates dropped: subject vars {1,2}
            // and {2,3} give {1,2,3}.
            for (PlanNode aChild : mChildren) {
                aSubjVars.addAll(aChild.getSubjectVars());
                aPredVars.addAll(aChild.getPredicateVars());
                aObjVars.addAll(aChild.getObjectVars());
                aCtxVars.addAll(aChild.getContextVars());
                aAssuredVars.addAll(aChild.getAssuredVars());
                aAllVars.addAll(aChild.getAllVars());
            }

            // Cost and cardinality are taken from the builder as set, not derived from the
            // children.
            return new NaryJoinPlanNodeImpl(mCost, mCardinality, aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars.build(), aAllVars.build(), mChildren, mJoinKey);
        }

        /**
         * @param theCost the cost of the node
         * @return this
         */
        @Override
        public NaryJoinPlanNodeBuilderImpl cost(double theCost) {
            // The cast narrows the parent's return type so chained calls keep the n-ary builder
            // methods.
            return (NaryJoinPlanNodeBuilderImpl) super.cost(theCost);
        }

        /**
         * @param theCardinality the cardinality of the node
         * @return this
         */
        @Override
        public NaryJoinPlanNodeBuilderImpl cardinality(Cardinality theCardinality) {
            return (NaryJoinPlanNodeBuilderImpl) super.cardinality(theCardinality);
        }
    }
}
