/*
 * Turns a query result into a SolutionIterator. computeNext pulls the next value from the result,
 * clears one shared Solution and has the subclass's populateSolution fill it, so each returned
 * solution is the same object, overwritten on every step. A caller that keeps a solution must copy
 * it before advancing. QueryExecutionFailure from the result is rethrown as OperatorException, and
 * close releases both the disposal tracking and the result.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

import java.util.Set;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * <p>
 * A solution iterator that wraps around a result iterator and reuses a single solution that
 * is returned by the iterator. This is intended to be used with the various query evaluators.
 * </p>
 *
 *
 */
@SuppressWarnings("rawtypes")
public abstract class ResultsToSolutionIterator<T , RS extends QueryResult<T>> extends AbstractIterator<Solution>
    implements SolutionIterator<Solution>, CloseableIterator<Solution> {
    protected final ExecutionContext mExecutionContext;

    private final RS mResult;

    protected final PlanVarInfo mVarInfo;

    private final Solution mSolution;

    public ResultsToSolutionIterator(ExecutionContext theExecutionContext, RS theResult, PlanVarInfo theVarInfo, Set<Integer> theVars) {
        mExecutionContext = theExecutionContext;
        mResult = theResult;
        mVarInfo = theVarInfo;
        // Built once over theVars from the context's solution factory and then reused for every
        // row.
        mSolution = theExecutionContext.getSolutionFactory().variables(theVars).newSolution();
        // Matched by markReleased in close; the two calls bracket the iterator's lifetime for
        // disposal tracking.
        Disposables.markCreated(this);
    }

    @Override
    public void close() throws OperatorException {
        Disposables.markReleased(this);
        mResult.close();
    }

    protected abstract void populateSolution(Solution theSolution, T theValue);

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            if (mResult.hasNext()) {
                final T aSet = mResult.next();

                // Clearing first stops a row that leaves a variable unset from keeping that
                // variable's binding from the previous row.
                mSolution.clear();

                populateSolution(mSolution, aSet);

                return mSolution;
            }
        }
        catch (QueryExecutionFailure e) {
            throw new OperatorException(e);
        }

        // Once the result is exhausted, endOfData makes AbstractIterator report no more elements
        // without calling computeNext again.
        return endOfData();
    }

    /**
     * {@inheritDoc}
     *
     * @see SolutionIterator#getSortType()
     */
    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }


}
