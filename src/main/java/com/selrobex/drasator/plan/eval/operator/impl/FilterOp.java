/*
 * Passes on only the solutions of its argument operator for which a filter expression is true, and
 * keeps the argument's sort type. The argument is wrapped in a skipping filter iterator whose
 * predicate evaluates the expression on each solution. Iteration, skipping, reset and close all go
 * through that wrapped iterator. Closing the predicate also closes any closeables the expression
 * registers.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.collect.ResettablePredicate;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.FilterOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FilterOp extends AbstractUnaryOperator implements FilterOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(FilterOp.class);

    private final Expression mFilter;
    private final SkippingIterator<Solution> mFiltered;

    public FilterOp(final ExecutionContext theIndex,Operator theArg, Expression theProvider) {
        super(theIndex, theArg, theArg.getSortType());
        mFilter = theProvider;
        mFiltered = SkippingIterators.filter(theArg, new ResettablePredicate<Solution>() {

            // One ValueSolution is reused for every test and rebound to each incoming solution, so
            // each call overwrites the previous binding.
            final ValueSolution mValueSolution = new ValueSolution(null, null);

            @Override
            public void reset() {

            }

            // Closeables held inside the expression are collected into an AutoCloser and closed
            // together. Any failure is logged and not rethrown, so closing the operator carries
            // on.
            @Override
            public void close() {
                // If this FILTER has an EXISTS operator as its argument, we should
                // ensure that it is closed.
                AutoCloser autoCloser = AutoCloser.create();
                Expressions.registerCloseables(theProvider, autoCloser);
                try {
                    autoCloser.close();
                }
                catch (Throwable e) {
                    LOGGER.warn("Error closing the FILTER condition {}", mFilter, e);
                }
            }

            @Override
            public boolean test(Solution solution) {
                mValueSolution.set(solution, mExecutionContext.getMappings());
                try {
                    // The effective boolean value decides the match, and anything not true drops
                    // the solution.
                    return EvalUtil.ebv(mFilter.evaluate(mValueSolution)).isTrue();
                }
                catch (IllegalArgumentException e) {
                    // An IllegalArgumentException raised while evaluating is treated as a
                    // non-match instead of failing the query.
                    LOGGER.warn("Uncaught exception in a FILTER expression {}", mFilter, e);
                    return false;
                }
            }
        });
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        // The copy shares the same expression object but builds a new filter iterator over the new
        // argument.
        return new FilterOp(mExecutionContext, theArg, mFilter);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Expression getConstraint() {
        return mFilter;
    }

    @Override
    public String toString() {
        return "Filter(" + mFilter + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return mFiltered.hasNext() ? mFiltered.next() : endOfData();
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
        // Skipping is delegated to the filtered iterator, so any solution returned here has
        // already passed the filter.
        return mFiltered.skipTo(theSoln, theBound) ? mFiltered.next() : endOfData();
    }

    @Override
    public void close() throws OperatorException {
        // This operator's own state is closed first, then the filtered iterator, whose predicate
        // close releases the expression's closeables.
        closeNonRecursively();
        mFiltered.close();
    }

    @Override
    protected void performReset() throws OperatorException {
        // Base operator state is reset before the filtered iterator, which also resets its
        // predicate.
        super.performReset();
        mFiltered.reset();
    }
}
