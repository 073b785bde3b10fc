/*
 * Wraps an operator so that its subtree is closed as soon as evaluation ends or fails, without
 * waiting for the consumer. Calls to next, skipTo and reset on the argument run inside try blocks.
 * Any Throwable is reported to the execution monitor, turned into a logged OperatorException and
 * rethrown after this operator closes itself; failures during that close are attached as
 * suppressed exceptions. Reaching the end of the argument also closes it. For a query root, close
 * also walks the tree and moves each operator's memory metrics into the query metrics, while
 * profiled operators record their metrics and adaptation in their profiler data.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.QueryMetrics;
import com.selrobex.drasator.plan.eval.operator.BaseOperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.plan.eval.profiler.ProfiledOperator;
import com.selrobex.drasator.plan.eval.vector.BatchOperator;
import com.selrobex.drasator.plan.eval.vector.ProfiledBatchOperator;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Closes the result operator upon completion or error of query
 *
 */
public final class AutoCloseOperator extends AbstractUnaryOperator implements UnaryOperator {

    /**
     * Chooses whether close also flushes memory metrics (root) or only closes the subtree
     * (auxiliary).
     */
    private final boolean mQueryRoot;
    /**
     * Makes close idempotent, since it can be reached from end of data, from error handling and
     * from the consumer. It is set before closing so that a failing close is not repeated.
     */
    private boolean mClosed = false;

    private AutoCloseOperator(final Operator theOp, final boolean theQueryRoot) {
        super(theOp.getExecutionContext(), theOp, theOp.getSortType());
        mQueryRoot = theQueryRoot;
    }

    public static AutoCloseOperator forQueryRoot(final Operator theRoot) {
        return new AutoCloseOperator(theRoot, true);
    }

    public static AutoCloseOperator forAuxOperator(final Operator theOperator) {
        return new AutoCloseOperator(theOperator, false);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        // The copy keeps the root or auxiliary choice of this instance.
        return new AutoCloseOperator(theArg, mQueryRoot);
    }

    @Override
    public void close() throws OperatorException {
        if (mClosed) {
            return;
        }

        mClosed = true;

        if (mQueryRoot) {
            // Closes the subtree first and then flushes metrics, so metrics are read from
            // operators that are already closed.
            AutoCloser.close(() -> AutoCloseOperator.super.close(),
                             this::flushMemoryMetrics);
        }
        else {
            super.close();
        }
    }

    /**
     * Runs a visitor over the argument's subtree. Each plain or batch operator it reaches hands
     * its memory metrics to the query's metrics.
     */
    private void flushMemoryMetrics() {
        final QueryMetrics queryMetrics = getQueryMetrics();
        // flush all operator memory metrics
        mArg.accept(new BaseOperatorVisitor() {

            @Override
            protected void defaultVisit(final Operator theOperator) {
                queryMetrics.accept(theOperator.getMemoryMetrics());
            }

            @Override
            protected void defaultBatchVisit(final BatchOperator theOperator) {
                queryMetrics.accept(theOperator.getMemoryMetrics());
            }

            @Override
            public void visit(final ProfiledOperator theProfiledOperator) {
                // have to make sure it really recurses
                theProfiledOperator.getArg().accept(this);

                // A profiled operator sends its own metrics to its profiler data, not to the query
                // metrics, and does so after its argument has been visited.
                theProfiledOperator.getProfilerData().accept(theProfiledOperator.getMemoryMetrics());

                // pass the adaptation attributes to the profiler to be flushed.
                theProfiledOperator.getProfilerData().recordAdaptation(theProfiledOperator.getAdaptation());
            }

            @Override
            protected void visit(final ProfiledBatchOperator theProfiledOperator) {
                // have to make sure it really recurses
                theProfiledOperator.getArg().accept(getBatchVisitor());

                theProfiledOperator.getProfilerData().accept(theProfiledOperator.getMemoryMetrics());

                // pass the adaptation attributes to the profiler to be flushed.
                theProfiledOperator.getProfilerData().recordAdaptation(theProfiledOperator.getAdaptation());
            }
        });
    }

    /**
     * Does nothing, because this operator closes itself at end of data or on error while callers
     * may still invoke it.
     */
    @Override
    protected void assertOpen() {
        // NOOP
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        try {
            // Returns the argument's next solution when skipTo finds one, and null otherwise.
            return mArg.skipTo(theSoln) ? mArg.next() : null;
        }
        catch (Throwable theE) {
            // The error is logged before closing, so a failing close adds a suppressed exception
            // instead of replacing the original error.
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        try {
            // When the argument is exhausted, control falls through to close() and endOfData().
            if (getArg().hasNext()) {
                return getArg().next();
            }
        }
        catch (Throwable theE) {
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }

        // we're done with evaluation, so we can close
        close();
        return endOfData();
    }

    /**
     * Reports the error to the monitor. An OperatorException is marked logged and returned
     * unchanged; any other Throwable is wrapped with its root-cause message.
     */
    private OperatorException handle(Throwable t) {
        getExecutionContext().getMonitor().exceptionTriggered(t);
        if (t instanceof OperatorException) {
            ((OperatorException) t).setLogged();
            return (OperatorException) t;
        }
        else {
            return OperatorException.forLoggedError("Uncaught error during query evaluation: " + ExceptionUtils.getRootCauseMessage(t), t);
        }
    }

    private void closeAndSuppress(Throwable err) {
        try {
            close();
        }
        catch (Throwable e) {
            err.addSuppressed(e);
        }
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        // Visitors go straight to the argument, so this wrapper never shows up in tree traversals.
        getArg().accept(theVisitor);
    }

    @Override
    protected void performReset() throws OperatorException {
        // Reset failures are handled the same way as evaluation failures: logged, closed and
        // rethrown.
        try {
            super.performReset();
        }
        catch (Throwable theE) {
            OperatorException err = handle(theE);
            closeAndSuppress(err);
            throw err;
        }
    }



}
