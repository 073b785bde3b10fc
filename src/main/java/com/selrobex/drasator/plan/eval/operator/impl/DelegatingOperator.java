/*
 * Wraps another operator and forwards every Operator call to it unchanged, including visitor
 * dispatch, so a visitor sees the wrapped operator's type rather than the wrapper. Subclasses
 * override only the calls they change. uncloseable builds a wrapper whose close does nothing, so
 * closing it leaves the wrapped operator open while every other call still reaches it.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Comparator;
import java.util.Set;

public class DelegatingOperator implements Operator {

    private final Operator mDelegate;

    public DelegatingOperator(Operator theDelegate) {
        mDelegate = theDelegate;
    }

    public Operator delegate() {
        return mDelegate;
    }

    @Override
    public Set<Integer> getVars() {
        return mDelegate.getVars();
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return mDelegate.getExecutionContext();
    }

    /**
     * The visitor is handed to the delegate, so the wrapper never appears as a visited node of its
     * own.
     */
    @Override
    public void accept(OperatorVisitor theVisitor) {
        mDelegate.accept(theVisitor);
    }

    @Override
    public void close() throws OperatorException {
        mDelegate.close();
    }

    @Override
    public void reset() throws OperatorException {
        mDelegate.reset();
    }

    /**
     * Both skipTo overloads forward with their arguments as given; neither adds checks.
     */
    @Override
    public boolean skipTo(Solution theElement, Solution theBound) {
        return mDelegate.skipTo(theElement, theBound);
    }

    @Override
    public boolean hasNext() throws OperatorException {
        return mDelegate.hasNext();
    }

    @Override
    public Solution next() throws OperatorException {
        return mDelegate.next();
    }

    @Override
    public Solution peek() throws OperatorException {
        return mDelegate.peek();
    }

    @Override
    public boolean skipTo(Solution theElement) {
        return mDelegate.skipTo(theElement);
    }

    @Override
    public Comparator<Solution> comparator() {
        return mDelegate.comparator();
    }

    @Override
    public long estimatedSize() {
        return mDelegate.estimatedSize();
    }

    @Override
    public SortType getSortType() {
        return mDelegate.getSortType();
    }

    @Override
    public void remove() {
        mDelegate.remove();
    }

    @Override
    public boolean isClosed() {
        return mDelegate.isClosed();
    }

    @Override
    public void closeNonRecursively() {
        mDelegate.closeNonRecursively();
    }

    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        return mDelegate.getMemoryMetrics();
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        return mDelegate.mayGenerateLazyValues();
    }

    /**
     * Only close is replaced. reset, closeNonRecursively and isClosed still forward, so isClosed
     * reports the delegate's state even after the wrapper's close.
     */
    public static DelegatingOperator uncloseable(Operator op) {
        return new DelegatingOperator(op) {
            @Override
            public void close() throws OperatorException {
                // NOOP
            }
        };
    }
}
