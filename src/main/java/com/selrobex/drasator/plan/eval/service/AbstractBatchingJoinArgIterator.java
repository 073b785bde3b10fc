package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.collect.BatchingIterator;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * An iterator that evaluates batches by joining with the results of a {@link Operator}
 * argument of a {@link com.selrobex.drasator.plan.ServicePlanNode}, one batch of the
 * argument at a time.
 */
public abstract class AbstractBatchingJoinArgIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {
    protected final ExecutionContext mExecutionContext;
    protected final Operator mArg;
    protected final Set<Integer> mArgAssuredVars;
    protected final Set<Integer> mAssuredJoinVars;
    protected final Iterator<Iterator<Solution>> mArgBatchIterator;
    /**
     * Starts as an empty iterator so the first computeNext call goes straight to nextOperator. It
     * becomes null only after nextOperator reports there are no more batches.
     */
    protected SolutionIterator<Solution> mSolnIterator = SolutionIterator.empty();

    public AbstractBatchingJoinArgIterator(final ExecutionContext theExecutionContext,
                                           final Operator theArg,
                                           final Set<Integer> theArgAssuredVars,
                                           final Set<Integer> theAssuredJoinVars,
                                           final int theBatchSize) {
        mExecutionContext = theExecutionContext;
        mArg = theArg;
        // Argument solutions are pulled lazily, at most theBatchSize per batch.
        mArgBatchIterator = BatchingIterator.sized(theArg, theBatchSize);
        mArgAssuredVars = theArgAssuredVars;
        mAssuredJoinVars = theAssuredJoinVars;
    }

    /**
     * Returns an {@link Operator} that joins an argument batch with a batch
     * compatible solutions from the service operator, or {@code null} if there are
     * no more batches.
     */
    protected abstract Operator nextOperator();

    @Override
    protected Solution computeNext() {
        // This is a loop rather than a single check because a batch can produce no solutions, for
        // example when nextOperator returns an EmptyOp. Each exhausted iterator is closed before
        // the next batch replaces it.
        while (!mSolnIterator.hasNext()) {
            mSolnIterator.close();
            mSolnIterator = nextOperator();
            // A null operator marks the end of all batches. The field stays null after this, so
            // close has to check for null.
            if (mSolnIterator == null) {
                return endOfData();
            }
        }
        return mSolnIterator.next();
    }

    @Override
    public void close() throws RuntimeException {
        if (mSolnIterator != null) {
            mSolnIterator.close();
        }
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }
}
