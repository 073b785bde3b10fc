package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.MemoryMetricCollector;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.mmcollections.trackers.GlobalTracker;

import java.util.Comparator;
import java.util.function.Function;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;

/**
 * An abstract implementation of the {@link com.selrobex.drasator.plan.eval.operator.Operator} interface.
 */
public abstract class AbstractOperator extends AbstractSkippingIterator<Solution> implements Operator {

    /**
     * The sort order of the output of this filter
     */
    protected final SortType mSortType;

    protected final ExecutionContext mExecutionContext;
    
    /* package protected */ MemoryMetricCollector mMemMetricsCollector = MemoryMetricCollector.EMPTY;

    /**
     * Create a new <code>AbstractOperator</code>
     *
     * @param theExecContext     the execution context in which this operator will run
     * @param theSortType   the sorting of this operator
     */
    public AbstractOperator(ExecutionContext theExecContext, SortType theSortType) {
        // The comparator is built from the single sort key even for unsorted operators. Skipping
        // is guarded separately in computeSkipTo.
        super(new SolutionComparator(theSortType.getSingleSortKey()));
        // Enforced only when assertions are enabled.
        assert theExecContext != null : "Execution context must not be null";
        mExecutionContext = theExecContext;
        mSortType = theSortType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ExecutionContext getExecutionContext() {
        return mExecutionContext;
    }

    protected ConnectableConnection getConnection() {
        return mExecutionContext.getConnection();
    }

    protected IndexReader getReader() {
        return mExecutionContext.getReader();
    }

    protected MappingDictionary getMappings() {
        return mExecutionContext.getMappings();
    }

    @Override
    public SolutionComparator comparator() {
        return (SolutionComparator) super.comparator();
    }

    /**
     * Returns the order that the solutions returned from this operator are sorted in, guaranteed to be not null
     *
     * @return the {@link SortType}
     */
    @Override
    public final SortType getSortType() {
        return mSortType;
    }

    /**
     * Repeatedly calls {@link #computeNext()} until a {@link Solution} that is greater than or equal to the supplied
     * value is returned, or no more solutions are available. Only allowed if the operator is sorted.
     *
     * @param theSolution solution to check equality on
     * @return the first solution not less than theSolution, or <code>null</code> if one is not found.
     */
    @Override
    protected Solution computeSkipTo(final Solution theSolution) {

        // Skipping depends on output order, so an unsorted operator fails fast with
        // IllegalStateException.
        Preconditions.checkState(mSortType.isSorted(),
                "Cannot skip in unsorted operators");

        final Comparator<Solution> aComparator = comparator();

        Solution aSoln;
        // Consumes and drops every solution below the target. Example: with outputs 1, 3, 5 and
        // target 4, solutions 1 and 3 are discarded and 5 is returned. Null means the input ran
        // out.
        while ((aSoln = computeNext()) != null && aComparator.compare(aSoln, theSolution) < 0) {
            // continue
        }

        return aSoln;
    }

    /* package protected */
    static void throwUnboundSortKey(final int theSortKey,
                                    final ExecutionContext theExecCxt) {
        // Looks up the variable's name so the message can suggest a BOUND filter on it.
        final String varName = theExecCxt.getPlan().getVarInfo().getName(theSortKey);
        throw new OperatorException(
                String.format("Sort key variable ?%s has null value, perhaps add FILTER(BOUND(?%s)) to the query", varName, varName));

    }

    @Override
    protected void validateSkipTarget(final Solution theTarget) {
        final int sortKey = mSortType.getSingleSortKey();
        // A negative sort key means there is no key to check. A value of 0 in the key slot is
        // treated as unbound, and skipping to it is rejected.
        if (sortKey >= 0 && theTarget.get(sortKey) == 0) {
            throwUnboundSortKey(sortKey, mExecutionContext);
        }
    }

    /**
     * A non-empty cause is appended, e.g. "timeout" gives "Query execution cancelled: timeout". A
     * null or empty cause leaves the base message alone.
     */
    public static final Function<String, OperatorException> CANCELLATION_THROWER = cause -> {
        String theMsg = "Query execution cancelled";
        
        if (!Strings.isNullOrEmpty(cause)) {
            theMsg = theMsg + ": " + cause;
        }
        
        return OperatorException.cancelled(theMsg);
    };
    
    /**
     * Utility that throws an error on behalf of all operators if the ExecutionMonitor associated
     * with the operator's {@link ExecutionContext} has received a cancellation.
     *
     * @throws OperatorException
     */
    protected final void checkCanceled() throws OperatorException {
        if (mExecutionContext.getMonitor().isCancelled()) {
            // The monitor's message is passed as the cause, so whatever reason it holds appears in
            // the thrown exception.
            throw CANCELLATION_THROWER.apply(mExecutionContext.getMonitor().getCancellationMessage());
        }
    }
    
    protected final QueryMetrics getQueryMetrics() {
        return mExecutionContext.getQueryMetrics();
    }
    
    protected final OperationTracker addCanceller(final MemoryMetricCollector theCollector) {
        // Only the first registered collector is kept. Later calls still return a fresh tracker,
        // but it reports to that first collector.
        if (mMemMetricsCollector == MemoryMetricCollector.EMPTY) {
            mMemMetricsCollector = theCollector;
        }

        return new GlobalTracker(mExecutionContext.getMonitor(), 
                                 mMemMetricsCollector); 
    }
    
    @Override
    public boolean isClosed() {
        return super.isClosed();
    }
    
    /**
     * No-op by default; subclasses with children override it.
     */
    @Override
    public void closeNonRecursively() {
        
    }

    @Override
    public void close() {
        super.close();        
    }
    
    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        // Returns the EMPTY collector's metrics until addCanceller has been called.
        return mMemMetricsCollector.getMemoryMetrics();
    }
}
