package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.OperationType;
import com.selrobex.memory.structure.impl.tape.OutOfMemoryException;
import com.selrobex.memory.structure.impl.tape.SpillingDisabledException;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindJoinOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.eval.operator.util.ExternallySortedSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionSequence;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Co-iterates over LHS and RHS as it does with a bind join but prefetches LHS solutions, counting only the number of prefetching solutions.
 * If the number does not exceed the threshold, we continue as a bind join. Otherwise, we materialize the right hand side and upgrade to hash join.
 */
public final class AdaptiveBindJoin extends HashJoinOp implements BindJoinOperator {
    /**
     * Logs the decision between staying a bind join and upgrading, including the computed prefetch
     * limit.
     */
    private static final Logger BIND_LOGGER = LoggerFactory.getLogger(AdaptiveBindJoin.class);
    /**
     * createBuilder uses the supplied prefetch factory only when more than 1,000 solutions may be
     * prefetched. Smaller limits use a copying linked sequence.
     */
    private static final long MM_USE_THRESHOLD = 1_000;
    
    /**
     * Stays -1 if the cost callback in buildHashTable never runs. prefetchLHS then reads nothing
     * and returns 0, and 0 > -1 forces materialization of the right side.
     */
    private long mMaxLeftSolutions = -1;
    private final SolutionSequence.BuilderFactory<?> mPrefetchFactory;
    /**
     * Starts empty so closeInternal can always close it, even when nothing was prefetched.
     */
    private SkippingIterator<Solution> mPrefetchedIterator = SkippingIterators.emptyIterator();
    /**
     * Every left read (hasLeft, nextLeft, skipLeft) goes through this iterator. After prefetching
     * it replays the buffered solutions before the rest of mLeft.
     */
    private SkippingIterator<Solution> mLeftIterator;

    /**
     * Builds an adaptive bind join
     * 
     * @param theExecutionContext the execution context
     * @param theLeftOp the left operator
     * @param theLeftNode the left plan node
     * @param theRightNode the right plan node
     * @param theOuter whether to behave as an optional join
     * @param theCondition the join condition
     * @param theJoinKeys the solution map indexes over which to join
     * @param thePrefetchFactory the builder factory for prefetching
     * @param theTableFactory the builder factory for hash table materialization
     */
    AdaptiveBindJoin(ExecutionContext theExecutionContext, Operator theLeftOp, PlanNode theLeftNode, PlanNode theRightNode, boolean theOuter, Expression theCondition, int[] theJoinKeys,
                     SolutionSequence.BuilderFactory<?> thePrefetchFactory, SolutionTable.SolutionTableBuilderFactory<?> theTableFactory) {
        // The right operator given to the hash join is an empty placeholder over the right node's
        // vars. Right solutions come from the VariableReplacementSolutionTable per left solution,
        // or from materializing mRightNode after an upgrade.
        super(theExecutionContext, theLeftOp, new IteratorOp(theExecutionContext, CloseableIterator.empty(), theRightNode.getAllVars()),
              theLeftNode, theRightNode, theOuter, theCondition, theJoinKeys,
              theTableFactory);
        mPrefetchFactory = thePrefetchFactory;
        mLeftIterator = theLeftOp;
    }
    
    /**
     * Returns the right node
     * @return the right node
     */
    @Override
    public PlanNode getRightNode() {
        return mRightNode;
    }

    @Override
    protected void buildHashTable(OperationTracker tracker) throws OperatorException {
        // With no left solutions there is nothing to probe or prefetch, so the join stays an empty
        // table.
        if (!mLeft.hasNext()) {
            mHashtable = SolutionTables.empty();
            return;
        }
        
        VariableReplacementSolutionTable table = new VariableReplacementSolutionTable(mRightNode, mExecutionContext, mHashIndexes);
        // We'll probe the hash table to be populated with the first left solution as the executor to replace variables
        // (it's fairly lightweight and has the convenient ability to check whether mRightNode's vars are correlated)
        Solution firstLeft = mLeft.peek();
        // The lookup callback stores the prefetch limit. It is the largest left size for which the
        // cost model still prefers a bind join for this right node.
        Costs costs = Costs.newCosts(mExecutionContext).build();
        table.lookup(firstLeft, (plan, reuse) ->
                mMaxLeftSolutions = costs.getMaxLhsCardinalityForBindJoin(costs.costOf(mRightNode), plan.getNode(), reuse));
        /* continue as an efficient bind join, if we cannot reliably estimate the max number of solutions to prefetch */
        if (mMaxLeftSolutions == Long.MAX_VALUE) {
            // Long.MAX_VALUE means no usable limit, so nothing is prefetched and the left side is
            // read directly.
            mHashtable = table;
            if (BIND_LOGGER.isDebugEnabled()) {
                BIND_LOGGER.debug("Failed to estimate the max number of solutions to prefetch for the following bind join:\n{}",
                        new ExplainRenderer().render(PlanNodes.join().bind().left(mLeftNode).right(mRightNode).build(),
                                mExecutionContext.getPlan().getVarInfo()));
            }
            return;
        }
        BIND_LOGGER.debug("Max number of left solutions before upgrade to a hash join: {}", mMaxLeftSolutions);
        /* prefetch LHS solutions */
        try (SolutionSequence.SortedBuilder prefetchBuilder = createBuilder(mMaxLeftSolutions, tracker)) {
            // Returns at most limit + 1. Only that value exceeds the limit, e.g. limit 100
            // upgrades only when 101 solutions were read.
            int prefetched = prefetchLHS(prefetchBuilder, mMaxLeftSolutions);
            SolutionSequence.SortedSolutionSequence prefetchedSeq = prefetchBuilder.build();
            // Nothing prefetched (only possible with a negative limit): the empty sequence is
            // closed and the left side is read directly.
            if (prefetchedSeq.isEmpty()) {
                prefetchedSeq.close();
                mLeftIterator = mLeft;
            } else {
                // Attaching the sequence to the iterator means closing mPrefetchedIterator in
                // closeInternal also releases the prefetched storage.
                mPrefetchedIterator = SkippingIterators.appendCloseable(prefetchedSeq.iterator(), prefetchedSeq);
                // Prefetched solutions come first, so none of the left solutions consumed during
                // prefetching are lost.
                mLeftIterator = SkippingIterators.concat(mPrefetchedIterator, mLeft);
            }

            /* materialize RHS if LHS has more solutions than the threshold */
            if (prefetched > mMaxLeftSolutions) {
                if (BIND_LOGGER.isDebugEnabled()) {
                    BIND_LOGGER.debug("Materializing the following operator to a hashtable:\n{}",
                            new ExplainRenderer().render(mRightNode, mExecutionContext.getPlan().getVarInfo()));
                }
                // Re-optimize right plan
                Plan rhs = optimizeRHS();
                // The re-optimized right plan is translated in a copied context. The operator is
                // closed once the table is built or this block exits.
                try (Operator rightOp = mExecutionContext.copyFor(rhs).translate()) {
                    materializeHashTable(rightOp, tracker);
                    BIND_LOGGER.debug("{} solutions materialized", mHashtable.size());

                    // The table and left iterator move to the new HashJoinOp. The fields below are
                    // cleared so closing this operator does not release what the new one now owns.
                    SolutionTable hashtable = mHashtable;
                    Operator left = new IteratorOp(mExecutionContext, mLeftIterator, mLeft.getSortType(), mLeft.getVars());

                    mHashtable = SolutionTables.empty();
                    mPrefetchedIterator = SkippingIterators.emptyIterator();
                    mLeftIterator = SkippingIterators.emptyIterator();

                    // Replaces the dynamic mapping of mRightNode with the node of the re-optimized
                    // plan.
                    mExecutionContext.getDynamicPlanPostProcessor().cleanup(mRightNode);
                    mExecutionContext.getDynamicPlanPostProcessor().addDynamicMapping(mRightNode, rhs.getNode());

                    // AdaptiveOperatorContainer catches this and continues with the carried
                    // HashJoinOp in place of this operator.
                    throw new OperatorAdaptationException(new HashJoinOp(mExecutionContext, left, hashtable, mLeftNode,
                            mRightNode.getAllVars(), mIsOuter, mCondition, mHashIndexes), "adapted to HashJoin");
                } catch (OutOfMemoryException | SpillingDisabledException e) {
                    // we can do without the hashtable so forget about it and continue as a bind join
                    BIND_LOGGER.debug("Ran out of memory while upgrading to a hash join, continue with the bind join algorithm", e);
                    // Materialization fails before any field was cleared, so mLeftIterator still
                    // holds the prefetched solutions and the bind join resumes without loss.
                    mHashtable = table;
                }
            } else {
                BIND_LOGGER.debug("{} solutions prefetched, less than the threshold of {}, no materialization necessary", prefetched, mMaxLeftSolutions);
                mHashtable = table;
            }
        }
    }

    /**
     * Plans the right node on its own, with the query dataset and var info, and runs only the
     * post-optimizers on it.
     */
    private Plan optimizeRHS() {
        // Re-optimize right plan
        Plan rhs = Plan.create(mRightNode,
                mExecutionContext.getCachedActiveGraph().getQueryDataset(),
                mExecutionContext.getPlan().getVarInfo());
        ExecutionContext cxt = mExecutionContext.copyFor( rhs );
        OptimizationContext optCxt = OptimizationContext.create( cxt );
        OptimizationPipeline pipeline = OptimizationPipeline.postOptimizers().build();
        return pipeline.execute( rhs, optCxt ).getPlan();
    }

    @Override
    protected void materializeHashTable(Operator rightOp, OperationTracker tracker) {
        // With no tracker given, this operator registers its own memory tracker with a canceller.
        if (tracker == null) {
            tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
        }
        // Any attempt to spill aborts materialization with SpillingDisabledException.
        // buildHashTable catches it and falls back to the bind join.
        final OperationTracker noSpillingTracker = new OperationTracker.Delegate(tracker) {
            @Override
            public void onStart(OperationType theOperationType) {
                if (theOperationType == OperationType.SPILLING) {
                    throw new SpillingDisabledException("Spilling is disabled for adaptive bind joins");
                }
            }
        };
        super.materializeHashTable(rightOp, noSpillingTracker);
    }

    /**
     * Should MM be used for prefetching solutions, based on the max number of solutions to prefetch.
     * 
     * @param maxToPrefetch the solution threshold
     * @param tracker the memory tracker
     * @return a SortedBuilder with the prefetching factory
     */
    private SolutionSequence.SortedBuilder createBuilder(long maxToPrefetch, OperationTracker tracker) {
        SolutionSequence.Builder prefetchBuilder;
        if (maxToPrefetch > MM_USE_THRESHOLD) {
            BIND_LOGGER.debug("Creating MM backed solution sequence via supplied solution factory");
            prefetchBuilder = mPrefetchFactory.get(tracker);
        } else {
            prefetchBuilder = SolutionSequences.copyingFactory(LinkedSolutionSequence.factory()).get(tracker);
        }
        // Prefetched solutions are sorted by the left side's single sort key, so skipLeft can
        // still skip across the buffered part.
        return ExternallySortedSolutionSequence.builder(prefetchBuilder, mLeft.getSortType().getSingleSortKey());
    }

    @Override
    protected boolean hasLeft() {
        return mLeftIterator.hasNext();
    }

    @Override
    protected Solution nextLeft() {
        return mLeftIterator.next();
    }

    @Override
    protected Solution skipLeft(Solution target, Solution bound) {
        // A failed skip within the bound yields null.
        return mLeftIterator.skipTo(target, bound) ? mLeftIterator.next() : null;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        // After a reset the prefetched buffer is dropped and the left operator is read directly
        // again.
        mLeftIterator = mLeft;
        mPrefetchedIterator.close();
        mPrefetchedIterator = SkippingIterators.emptyIterator();
    }

    /**
     * Prefetches up to {@code threshold + 1} solutions from LHS to the given {@code builder}, or until LHS is exhausted.
     * 
     * @return threshold + 1 if LHS has more than threshold solutions, otherwise the number of prefetched solutions; 0 if the provided number is negative
     */
    private int prefetchLHS(SolutionSequence.Builder builder, long threshold) {
        // if negative, always materialize
        int i;
        // Runs at most threshold + 1 times. A negative threshold runs zero times, so 0 is returned
        // and that exceeds the threshold.
        for (i = 0; i <= threshold && mLeft.hasNext(); i++) {
            builder.add(mLeft.next());
        }
        return i;
    }

    @Override
    public AdaptiveBindJoin copyForLeftArgument(Operator theLeft, Expression theCondition, boolean theKeepHashTable) {
        AdaptiveBindJoin bj = new AdaptiveBindJoin(mExecutionContext, theLeft, mLeftNode, mRightNode, mIsOuter, theCondition, getJoinKeys(), mPrefetchFactory, mTableBuilderFactory);
        if (theKeepHashTable) {
            // The table moves to the copy and is nulled here, so closing this operator does not
            // release it.
            bj.mHashtable = mHashtable;
            mHashtable = null;
        }
        // Closes only this operator. The copy works from theLeft and the same nodes.
        closeNonRecursively();
        return bj;
    }

    @Override
    public AdaptiveBindJoin copyForArguments(Operator theLeft, PlanNode theRight, Expression theCondition) {
        AdaptiveBindJoin bj = new AdaptiveBindJoin(mExecutionContext, theLeft, mLeftNode, theRight, mIsOuter, theCondition, getJoinKeys(), mPrefetchFactory, mTableBuilderFactory);
        closeNonRecursively();
        return bj;
    }
    
    @Override
    void closeInternal(AutoCloseable closeable) {
        try {
            mPrefetchedIterator.close();
        } finally {
            // The finally block runs the base cleanup even if closing the prefetched iterator
            // throws.
            super.closeInternal(closeable);
        }
    }
}
