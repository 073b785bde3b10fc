/*
 * Turns an operator's solution stream into a skipping iterator of longs: the values of one
 * variable, read from each solution in turn. computeNext and computeSkipTo both advance the
 * operator, keep the solution they land on and update the current context. The context comes from
 * the optional query term. A constant term fixes it to the term's index, a variable term is
 * re-read from every solution, and without a term it stays 0. performReset restarts the operator
 * and restores the starting context.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.query.paths.StartNodeIterator;

import java.util.Collections;

/**
 * An iterator over the values of a variable in the {@link com.selrobex.drasator.plan.eval.operator.Solution Solution}s
 * obtained from an {@link com.selrobex.drasator.plan.eval.operator.Operator Operator}.
 *
 *
 */
public class OpBasedStartNodeIterator extends AbstractSkippingLongIterator implements StartNodeIterator {

    private final Operator mOperator;
    private final int mVar;
    private final QueryTerm mContext;
    /**
     * Package-visible context value for the current position; getCurrentContext returns it.
     */
    long mCurrentContext;
    /**
     * A single-variable probe built once and overwritten on every skip, so skipping allocates no
     * new solution.
     */
    private final Solution mSkipTarget;
    private Solution mCurrentSolution;

    public OpBasedStartNodeIterator(Operator theOperator, int theVar) {
        this(theOperator, theVar, null);
    }

    public OpBasedStartNodeIterator(Operator theOperator, int theVar, QueryTerm theContext) {
        mOperator = theOperator;
        mVar = theVar;
        mContext = theContext;
        // A constant context is known before any solution is read; a variable or absent context
        // starts at 0.
        mCurrentContext = mContext == null || !mContext.isConstant() ? 0 : mContext.getIndex();
        mSkipTarget = theOperator.getExecutionContext().getSolutionFactory(LazyValues.No).variables(Collections.singleton(theVar)).newSolution();
    }

    @Override
    public void close() {
        mOperator.close();
    }

    @Override
    public long computeSkipTo(long theValue) {
        mSkipTarget.set(mVar, theValue);
        // On success the solution the operator lands on becomes current, and its value of the
        // variable is returned, which need not equal theValue.
        if (mOperator.skipTo(mSkipTarget)) {
            mCurrentSolution = mOperator.next();
            if (mContext != null && mContext.isVariable()) {
                mCurrentContext = mCurrentSolution.get(mContext.getName());
            }
            return mCurrentSolution.get(mVar);
        }
        else {
            // A failed skip clears the current solution and ends the iteration.
            mCurrentSolution = null;
            return endOfData();
        }
    }

    @Override
    protected long computeNext() {
        if (mOperator.hasNext()) {
            mCurrentSolution = mOperator.next();
            if (mContext != null && mContext.isVariable()) {
                mCurrentContext = mCurrentSolution.get(mContext.getName());
            }
            return mCurrentSolution.get(mVar);
        }
        else {
            return endOfData();
        }
    }

    @Override
    protected void performReset() {
        mOperator.reset();
        // Recomputes the context exactly as the constructor does, so a variable context reads 0
        // until the next solution.
        mCurrentContext = mContext == null || !mContext.isConstant() ? 0 : mContext.getIndex();
    }

    @Override
    public long getCurrentContext() {
        return mCurrentContext;
    }

    @Override
    public Operator getOperator() {
        return mOperator;
    }
}
