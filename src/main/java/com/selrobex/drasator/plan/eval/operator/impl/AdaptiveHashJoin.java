package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.memoryblock.MemoryOptions;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * It prefetches the RHS up to a certain threshold and adapts the plan when the RHS is exhausted before the threshold is reached.
 * Otherwise the hash table is built from the prefetched and the remaining RHS solutions.
 * Currently, if
 * the LHS is a ServicePlanNode we switch to a ServiceJoinOp over the prefetched RHS solutions.
 */
public final class AdaptiveHashJoin extends HashJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdaptiveHashJoin.class);
    /** The maximum number of solutions we wish to prefetch. */
    public static final long MAX_PREFETCHING = 50_000L;
    /**
     * Scales the cost-model threshold down to 70%, e.g. a threshold of 10,000 becomes a prefetch
     * limit of 7,000.
     */
    private static final double ADAPTATION_PENALTY = 0.7;
    private final PlanVarInfo mPlanVarInfo;
    private final long mPrefetchingThreshold;
    private final SolutionSequence.BuilderFactory<?> mPrefetchSolutionsBuilderFactory;
    private boolean mDidAdapt = false;

    /**
     * Creates a new AdaptiveHashJoin between the given left and right operands, joining over the given variables.
     * 
     * @param theExecutionContext the execution context
     * @param theLeft the left operand
     * @param theRight the right operand
     * @param theLeftNode the plan node for the left operand
     * @param theRightNode the plan node for the right operand
     * @param theCondition the join condition
     * @param theCommonVars the join variables
     * @param theBuilderFactory the factory for materializing the hash table
     * @param thePrefetchingThreshold the maximum number of prefetched solutions we consider
     * @param thePlanVarInfo the plan var info
     */
    public AdaptiveHashJoin(ExecutionContext theExecutionContext,
                            Operator theLeft,
                            Operator theRight,
                            PlanNode theLeftNode,
                            PlanNode theRightNode,
                            Expression theCondition,
                            int[] theCommonVars,
                            SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                            long thePrefetchingThreshold,
                            PlanVarInfo thePlanVarInfo) {
        super(theExecutionContext, theLeft, theRight, theLeftNode, theRightNode, false, theCondition, theCommonVars, theBuilderFactory);
        
        // adapt only knows how to turn a service left side into a ServiceJoinOp, so other left
        // nodes are rejected here.
        Preconditions.checkArgument(theLeftNode instanceof ServicePlanNode, "LHS in adaptive HashJoin must be a ServicePlanNode");
        mPlanVarInfo = thePlanVarInfo;
        // The prefetch buffer is heap-backed and holds the right node's vars. The same solutions
        // later seed the hash table or feed the ServiceJoinOp.
        mPrefetchSolutionsBuilderFactory = SolutionSequenceProviders.heap(true).getSequenceFactory(theRightNode.getAllVars(), theExecutionContext.getSolutionFactory(theRight.mayGenerateLazyValues()), MemoryOptions.standard());
        
        mPrefetchingThreshold = thePrefetchingThreshold;
        // Checked only when assertions are enabled.
        assert mPrefetchingThreshold <= MAX_PREFETCHING;
        LOGGER.debug("Initialized adaptive HashJoin with prefetching threshold: {}", mPrefetchingThreshold);
    }

    /**
     * Returns -1 for a non-service left node, which the constructor refuses anyway.
     */
    static long getPrefetchingThreshold(ExecutionContext theExecutionContext, PlanNode theLeft, Cardinality theJoinCardinality) {
        if (theLeft instanceof ServicePlanNode) {
            // The cast truncates toward zero.
            return (long) (ADAPTATION_PENALTY * Costs.newCosts(theExecutionContext).build().getAdaptationThresholdForHashJoin((ServicePlanNode) theLeft, theJoinCardinality.value()));
        }
        return -1;
    }
    
    @Override
    protected void materializeHashTable(Operator rightOp, OperationTracker tracker) {
        if (tracker == null) {
            tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
        }
        
        SolutionSequence prefetchedSolutions;
        final boolean allPrefetched;
        // The builder is closed here. The built sequence remains in use afterwards.
        try (SolutionSequence.Builder aBuilder = mPrefetchSolutionsBuilderFactory.get(tracker)) {
            allPrefetched = prefetch(rightOp, aBuilder, mPrefetchingThreshold);
            prefetchedSolutions = aBuilder.build();
        }
        // adapt always throws, so the code below runs only when the prefetch limit was reached.
        if (allPrefetched) {
            adapt(prefetchedSolutions);
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Did not adapt. Prefetched {} solutions.", prefetchedSolutions.size());
        }
        
        // The left side is checked only after the right side was prefetched. When it is empty, the
        // remaining right solutions are never read.
        if (!hasLeft()) {
            LOGGER.debug("No LHS solutions. Skip building hash table.");
            mHashtable = SolutionTables.empty();
        } else {
            try (SolutionTable.SolutionTableBuilder aMainBuilder = mTableBuilderFactory.get(tracker); ) {
                // Prefetched solutions go in first, then the unread remainder of the right side.
                prefetchedSolutions.iterator().forEachRemaining(aMainBuilder::add);
                while (mRight.hasNext()) {
                    aMainBuilder.add(mRight.next());
                }
                mHashtable = aMainBuilder.build();
            }
        }
    }
    
    /**
     * @return true if RHS was exhausted before the number of prefetched solutions reached the threshold
     */
    private boolean prefetch(Operator rightOp, SolutionSequence.Builder theBuilder, long threshold) {
        while (rightOp.hasNext()) {
            theBuilder.add(rightOp.next());
            // Stops as soon as the buffer holds threshold solutions. A right side of exactly
            // threshold solutions therefore counts as not exhausted, e.g. threshold 3 with 3
            // solutions returns false. An empty right side returns true for any threshold.
            if (theBuilder.size() >= threshold) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides in which physical operator to adapt to, based on which {@code mLeftNode} we have.
     */
    private void adapt(SolutionSequence thePrefetchedSolutions) {
        // Set before throwing so closeInternal skips the base cleanup once the operator was
        // replaced.
        mDidAdapt = true;
        
        if (mLeftNode instanceof ServicePlanNode) {
            // All right solutions are already in the buffer, so the right operator is no longer
            // needed.
            mRight.close();
            
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(
                        "Adapt to a ServiceJoin with hash table of size {} smaller than threshold {}. " +
                        "Estimated cardinality {}.",
                        thePrefetchedSolutions.size(), mPrefetchingThreshold, ExplainRenderer.toCardinalityString(mRightNode.getCardinality()));
            }
            
            ServiceQuery aServiceQuery = ((ServicePlanNode) mLeftNode).getQuery();
            // The prefetched right solutions become the input of a ServiceJoinOp that queries the
            // left service.
            throw new OperatorAdaptationException(
                    new ServiceJoinOp(
                            mExecutionContext,
                            new IteratorOp(mExecutionContext, thePrefetchedSolutions.iterator(), mRightNode.getAllVars()),
                            mRight.getVars(),
                            mCondition,
                            mIsOuter,
                            SortType.UNSORTED,
                            mPlanVarInfo,
                            aServiceQuery,
                            mTableBuilderFactory,
                            false),
                    "adapted to ServiceJoin");
        } else {
            // nothing else is implemented as an adaptation
            throw new OperatorException("Unsupported adaptation.");
        }
    }
    
    @Override
    protected boolean shouldCheckLhsEmptyFirst() {
        // The left emptiness test happens inside materializeHashTable after the right side was
        // prefetched, instead of first.
        return false;
    }
    
    @Override
    void closeInternal(AutoCloseable closeable) {
        if (mDidAdapt) {
            // After adaptation the right operator was already closed in adapt. Only the given
            // closeable is closed here.
            AutoCloser.close(closeable);
        } else {
            super.closeInternal(closeable);
        }
    }
}
