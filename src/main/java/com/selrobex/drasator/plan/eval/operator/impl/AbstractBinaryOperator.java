/*
 * Shared base for operators with a left and a right input. It keeps both inputs and passes
 * lifecycle calls down to them: close and reset go to the left input first, then the right, and
 * each input may be null. Its variable set and lazy-value answer are both built from the two
 * inputs.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Abstract {@link com.selrobex.drasator.plan.eval.operator.BinaryOperator} implementation.
 */
abstract class AbstractBinaryOperator extends AbstractOperator implements BinaryOperator {

    /**
     * The left argument
     */
    protected final Operator mLeft;

    /**
     * The right argument
     */
    protected final Operator mRight;

    /**
     * Either input may be null for close and reset, but getVars and mayGenerateLazyValues call
     * methods on both without a null check.
     */
    protected AbstractBinaryOperator(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight, final SortType theSortType) {
        super(theConnection, theSortType);
        mLeft = theLeft;
        mRight = theRight;
    }

    @Override
    public void close() throws OperatorException {
        // This operator's own resources are closed before its inputs.
        super.close();
        if (mLeft != null) {
            mLeft.close();
        }
        if (mRight != null) {
            mRight.close();
        }
    }

    @Override
    public final Operator getLeftArg() {
        return mLeft;
    }

    @Override
    public Operator getRightArg() {
        return mRight;
    }

    @Override
    protected void performReset() throws OperatorException {
        if (mLeft != null) {
            mLeft.reset();
        }
        if (mRight != null) {
            mRight.reset();
        }
    }

    @Override
    public Set<Integer> getVars() {
        // Guava's Sets.union returns a view of both sets, so a variable found on both sides
        // appears once.
        return Sets.union(mLeft.getVars(), mRight.getVars());
    }

    @Override
    public void closeNonRecursively() {
        // Closes only this operator's own part and leaves both inputs open.
        super.close();
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        // The result is the larger of the two inputs' answers, so a binary operator counts as lazy
        // if either side is.
        return LazyValues.max(mLeft.mayGenerateLazyValues(), mRight.mayGenerateLazyValues());
    }
}
