package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.operator.CardinalityFeedbackOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SortOperator;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * An operator which uses a {@link SolutionSequence.SortedSolutionSequence} to perform sorting of its argument
 */
public final class SortOp extends AbstractUnaryOperator implements SortOperator, CardinalityFeedbackOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(SortOp.class);

    /**
     * A factory used to create a {@link SolutionSequence} used to process the first time the operator is called
     */
    private final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> mBuilderFactory;

    /**
     * The argument node
     */
    private final PlanNode mArgNode;

    /**
     * An interator over the processed results, null until the solutions have been processed.
     */
    private SkippingIterator<Solution> mResultIter = null;

    /**
     * The solution sequence, null until the first results have been calculated.
     */
    private SolutionSequence.SortedSolutionSequence mSequence;

    /**
     * Create a new {@link SortOp}
     */
    public SortOp(final ExecutionContext theExecutionContext, final Operator theOp, final PlanNode theArgNode, final SortType theSortType,
                  final SolutionSequence.BuilderFactory<? extends SolutionSequence.SortedBuilder> theBuilderFactory) {
        super(theExecutionContext, theOp, theSortType);
        // The sort key must always be bound in the argument. Only enabled assertions check this.
        assert theArgNode.getAssuredVars().contains(theSortType.getSingleSortKey());
        this.mBuilderFactory = theBuilderFactory;
        this.mArgNode = theArgNode;
    }


    @Override
    public void close() throws OperatorException {
        try {
            // The finally block clears the iterator even if a close throws, so it is never reused
            // after close.
            AutoCloser.close(mResultIter, mSequence,
                             super::close);
        } finally {
            mResultIter = null;
        }
    }

    @Override
    public Set<Integer> getVars() {
        return mArgNode.getAllVars();
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        try {
            AutoCloser.close(mResultIter, mSequence,
                             super::closeNonRecursively);
        } finally {
            mResultIter = null;
        }
    }

    @Override
    public Solution computeNext() throws OperatorException {
        // See whether we need to initialize
        if (mResultIter == null) {
            // The argument is drained and sorted lazily, on the first computeNext or
            // computeSkipTo.
            init();
        }

        checkCanceled();

        // See if we have results to return
        if (mResultIter.hasNext()) {
            return mResultIter.next();
        }
        else {
            // No more results, close the iterator and return that computing is finished
            mResultIter.close();
            // mSequence is kept, so a later init only creates a new iterator over the sorted data
            // and does not sort again.
            mResultIter = null;
            return endOfData();
        }
    }

    /**
     * Initialize the operator and use the builder to store the (sorted) results.
     */
    private void init() throws OperatorException {
        // If we haven't created an iterator, we need to handle creation
        if (mSequence == null) {
            // The tracker is wrapped with a canceller, so a long sort can be cancelled while
            // solutions are being added.
            MemoryMetricCollector aTracker = mExecutionContext.registerMemoryTracker(this);
            long aCardinality;
            // The builder is closed by try-with-resources after build(), whether or not building
            // fails. mSequence stays null on failure.
            try (SolutionSequence.SortedBuilder aBuilder = mBuilderFactory.get(addCanceller(aTracker))) {
                Timer sortTimer = null;
                if (LOGGER.isDebugEnabled()) {
                    sortTimer = new Timer();
                    sortTimer.start();
                }

                aCardinality = addAll(aBuilder);

                mSequence = aBuilder.build();

                if (LOGGER.isDebugEnabled()) {
                    sortTimer.stop();
                    LOGGER.debug("{} solutions sorted in {} ms", mSequence.size(), sortTimer.getTotal());
                }
            }
            // The number of argument solutions is reported after the builder is closed, and only
            // on the first sort.
            mExecutionContext.getCardinalityNotifier().notify(aCardinality, mArgNode);
        }

        mResultIter = mSequence.iterator();
    }

    private long addAll(SolutionSequence.Builder theBuilder) {
        // The count goes through SolutionSequences.addAll only when someone listens. Otherwise the
        // builder's own size is returned.
        if (mExecutionContext.getCardinalityNotifier().hasListeners()) {
            return SolutionSequences.addAll(theBuilder, mArg);
        } else {
            mArg.forEachRemaining(theBuilder::add);
            return theBuilder.size();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln) throws OperatorException {
        // See whether we need to initialize
        if (mResultIter == null) {
            init();
        }

        if (mResultIter.skipTo(theSoln)) {
            return mResultIter.next();
        }
        else {
            mResultIter.close();
            mResultIter = null;
            return endOfData();
        }
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        if (mResultIter != null) {
            // With no iterator, there is nothing to rewind; the next call runs init, which
            // iterates mSequence again.
            mResultIter.reset();
        }
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        SortOp aOp = new SortOp(mExecutionContext, theArg, mArgNode, mSortType, mBuilderFactory);

        // With the same argument, the already sorted sequence moves to the copy. This operator
        // drops its references without closing them, so closing it cannot close the copy's data,
        // and running it again would sort anew. A copy with a different argument sorts its own
        // input.
        if (theArg == mArg) {
            // Copy the intermediate data structures
            aOp.mSequence = mSequence;
            mResultIter = null;
            mSequence = null;
        }

        // copy metric collector
        aOp.mMemMetricsCollector = mMemMetricsCollector;

        return aOp;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Sort[sort key=" + getSortKey() + "]";
    }

    @Override
    public int getSortKey() {
        return getSortType().getSingleSortKey();
    }

    @VisibleForTesting
    SolutionSequence.SortedSolutionSequence getSortedSequence() {
        return mSequence;
    }
}
