/*
 * Represents a plan node whose solutions are already held in a SolutionSequence, along with the
 * plan they came from and an id. The builder collects solutions, id, source, sort key, cost and
 * cardinality, then createNode settles the sort type and calls the private constructor. toBuilder
 * and copy go the other way, starting from an existing node. Variable positions are taken from the
 * source plan, and any sort keys are added to the assured and all-vars sets. Reading the solutions
 * asks the stored sequence for an iterator on each call.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;

import java.util.Objects;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A {@link MaterializedSolutionsPlanNode}
 *
 */
public class MaterializedSolutionsPlanNodeImpl extends AbstractPlanNode implements MaterializedSolutionsPlanNode {

    /**
     * The MaterializedBlock's source plan.
     */
    private final PlanNode mSource;

    /**
     * An ID for this MaterializedBlock.
     */
    private final Object mId;

    /**
     * The held solutions. getMaterializedSolutions hands out iterators over this sequence, and
     * toBuilder and copy pass the same sequence on.
     */
    private final SolutionSequence mSolutionSequence;

    /**
     * Sort order of the held solutions. Through appendSortKey, it also decides whether the sort
     * keys join the assured and all-vars sets.
     */
    private final SortType mSortType;

    /**
     * Creates a new materialized block.
     *
     * @param theSolutions the materialized solutions
     * @param theSource    the source plan
     * @param theId        an ID assigned to this block
     * @param theSortType  the blocks sort type
     * @param theCardinality the solution count
     */
    private MaterializedSolutionsPlanNodeImpl(final SolutionSequence theSolutions, final PlanNode theSource, final Object theId, final SortType theSortType, Cardinality theCardinality) {
        // The cost given to the builder is not used: every node built here reports positive
        // infinity as its cost. Variable positions are read straight from the source, so a null
        // source throws here.
        super(Double.POSITIVE_INFINITY,
              theCardinality,
              theSource.getSubjectVars(),
              theSource.getPredicateVars(), theSource.getObjectVars(), theSource.getContextVars(),
              appendSortKey(theSource.getAssuredVars(), theSortType), appendSortKey(theSource.getAllVars(), theSortType));

        // This check runs only after super has already read the source, so a null source fails
        // before it is reached.
        Preconditions.checkArgument(theSolutions != null, "Materialized SolutionSequence cannot be null.");

        mSource = theSource;
        mSolutionSequence = theSolutions;
        mId = theId;
        mSortType = theSortType;
    }

    /**
     * Adds the sort keys to a variable set only when the sort type is sorted. For example, vars
     * {1,2} with sort keys {3} gives {1,2,3}. An empty vars set returns the sort keys as they are,
     * and an unsorted type returns vars unchanged.
     */
    private static ImmutableSet<Integer> appendSortKey(ImmutableSet<Integer> vars, SortType sortType) {
        if (sortType.isSorted()) {
            if (vars.isEmpty()) {
                return sortType.getSortKeys();
            } else {
                // Sets.union is a view, so copyOf turns it into a standalone immutable set; a key
                // already present in vars appears once.
                return ImmutableSet.copyOf(Sets.union(vars, sortType.getSortKeys()));
            }
        }
        return vars;
    }

    @Override
    public PlanNode getSource() {
        return mSource;
    }

    @Override
    public Object getId() {
        return mId;
    }

    @Override
    public CloseableIterator<Solution> getMaterializedSolutions() {
        return mSolutionSequence.iterator();
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.MaterializedSolutions;
    }

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof MaterializedSolutionsPlanNodeImpl;
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public MaterializedSolutionsPlanNodeBuilder toBuilder() {
        // Only the single sort key is passed back, so a rebuilt node gets SortType.by of that key
        // rather than this node's SortType object. The cast restores the builder type after the
        // chained calls.
        return (MaterializedSolutionsPlanNodeBuilder) new MaterializedSolutionsPlanNodeBuilderImpl()
                .solutions(mSolutionSequence)
                .id(mId)
                .source(mSource)
                .sortKey(mSortType.getSingleSortKey())
                .cardinality(mCardinality)
                .cost(mCost);
    }

    @Override
    public String toString() {
        return "MaterializedBlock(key=" + mSortType.getSingleSortKey() + " card=" + getCardinality() + " cost=" + getCost() + ")";
    }

    @Override
    public MaterializedSolutionsPlanNode copy() {
        // The copy shares this node's solution sequence, source, id and sort type, and the
        // constructor again sets its cost to positive infinity.
        return new MaterializedSolutionsPlanNodeImpl(mSolutionSequence, mSource, mId, mSortType, mCardinality);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        // Checks the class through canEquals, then the base class fields, then the source. Id,
        // solutions and sort type play no part, so nodes over different solution sequences with
        // the same source and base fields are equal.
        if (!canEquals(other)) return false;
        if (!super.equals(other)) return false;
        final MaterializedSolutionsPlanNodeImpl that = (MaterializedSolutionsPlanNodeImpl) other;
        return Objects.equals(mSource, that.mSource);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), mSource);
    }

    public static final class MaterializedSolutionsPlanNodeBuilderImpl extends AbstractPlanNodeBuilder<MaterializedSolutionsPlanNode> implements MaterializedSolutionsPlanNodeBuilder {

        /**
         * Defaults to an empty sequence, so a builder never given solutions still passes the
         * constructor's null check; solutions(null) would not.
         */
        private SolutionSequence mSolutions = SolutionSequences.empty();

        private Object mId;

        private PlanNode mSource;

        public MaterializedSolutionsPlanNodeBuilderImpl() {
        }

        @Override
        public MaterializedSolutionsPlanNodeBuilder source(final PlanNode theNode) {
            mSource = theNode;
            return this;
        }

        @Override
        public MaterializedSolutionsPlanNodeBuilder solutions(SolutionSequence theSolutions) {
            mSolutions = theSolutions;
            return this;
        }

        @Override
        public MaterializedSolutionsPlanNodeBuilder id(final Object id) {
            mId = id;
            return this;
        }

        @Override
        public MaterializedSolutionsPlanNodeBuilder sortKey(int key) {
            // Stores the sort type in the base builder's mSortType field, which createNode reads.
            mSortType = SortType.by(key);
            return this;
        }

        @Override
        protected MaterializedSolutionsPlanNode createNode() {
            if (mSortType == null) {
                mSortType = SortType.UNSORTED;
            }

            // When no sort key was set, a sequence that carries its own order supplies the key.
            // For example, a SortedSolutionSequence sorted on variable 5 yields SortType.by(5). An
            // explicit sortKey call takes precedence over the sequence.
            if (!mSortType.isSorted() && mSolutions instanceof SolutionSequence.SortedSolutionSequence) {
                mSortType = SortType.by(((SolutionSequence.SortedSolutionSequence) mSolutions).sortKey());
            }

            return new MaterializedSolutionsPlanNodeImpl(mSolutions, mSource, mId, mSortType, mCardinality);
        }
    }
}
