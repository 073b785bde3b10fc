/*
 * Forwards each Aggregate operation it implements to a wrapped aggregate, so subclasses can
 * override just the calls whose behaviour they change, as DistinctSolutionsAggregate does with
 * evaluate. Creation and close are reported to Disposables, and close then closes the wrapped
 * aggregate as well.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;

/**
 * Super class for aggregations that delegate to some other aggregate implementation.
 */
abstract class DelegatingAggregate implements Aggregate {

    /**
     * The wrapped aggregate, which holds all of the accumulated state; subclasses call it
     * directly.
     */
    final Aggregate mAggregate;

    DelegatingAggregate(final Aggregate theAggregate) {
        mAggregate = theAggregate;
        // Registered here and released in close, so every instance must be closed to balance the
        // bookkeeping.
        Disposables.markCreated(this);
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        mAggregate.accept(theVisitor);
    }

    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        return mAggregate.evaluate(theValueSolution);
    }

    @Override
    public ValueOrError get() {
        return mAggregate.get();
    }

    @Override
    public String getName() {
        return mAggregate.getName();
    }

    @Override
    public boolean isDistinct() {
        return mAggregate.isDistinct();
    }

    @Override
    public List<String> getNames() {
        return mAggregate.getNames();
    }

    @Override
    public void initialize() {
        mAggregate.initialize();
    }

    @Override
    public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
        mAggregate.replaceArg(theOldChild, theNewChild);
    }

    @Override
    public void setArgs(final List<Expression> theArgs) {
        mAggregate.setArgs(theArgs);
    }

    @Override
    public List<Expression> getArgs() {
        return mAggregate.getArgs();
    }

    @Override
    public Expression getArg() {
        return mAggregate.getArg();
    }

    /**
     * Requires the wrapped aggregate's argument to be a Variable; any other expression fails the
     * cast with ClassCastException. The result is the solution's index for that variable's name.
     */
    long computeAggregateValueID(final ValueSolution theSolution) {
        final Expression aExpr = mAggregate.getArg();
        return theSolution.getIndex(((Variable) aExpr).getName());
    }

    @Override
    public void reset() {
        mAggregate.reset();
    }

    @Override
    public void close() {
        // This wrapper is released before the wrapped aggregate is closed.
        Disposables.markReleased(this);
        mAggregate.close();
    }

    @Override
    public ErrorBehaviour getErrorBehaviour() {
        return mAggregate.getErrorBehaviour();
    }
}
