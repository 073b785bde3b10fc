/*
 * Subtracts the right operand's solutions from the left's by brute force: each left solution is
 * returned only when no right solution is compatible with it on the variables both operands share.
 * The right operand is walked again from its start for every left solution, so the cost grows with
 * the product of both sizes. The shared variables are fixed at construction, and the right-side
 * source is chosen on the first call to computeNext. Output keeps the left operand's sort type.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collections;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The {@link Operator} which implements a minus operation (subtracts one set of solutions from another)
 *
 */
public final class SlowMinusOp extends AbstractBinaryOperator implements MinusOperator {

    private Iterable<Solution> mRight;
    private final int[] mSharedVars;

    /**
     * Construct a new {@link SlowMinusOp}
     *
     * @param theLeft  the first operator to subtract from
     * @param theRight the second operator to subtract
     */
    public SlowMinusOp(final ExecutionContext theConnection, final Operator theLeft, final Operator theRight) {
        super(theConnection, theLeft, theRight, theLeft.getSortType());

        // Computed once from the operands' declared variables; when the intersection is empty,
        // computeNext subtracts nothing at all.
        mSharedVars = Sets.intersection(theLeft.getVars(), theRight.getVars()).stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public BinaryOperator copyForArguments(final Operator theLeft, final Operator theRight, final boolean theClose) {
        final BinaryOperator copy = new SlowMinusOp(mExecutionContext, theLeft, theRight);
        // The copy is built before this instance is closed, and only closeNonRecursively is called
        // on it.
        if (theClose) {
            closeNonRecursively();
        }
        return copy;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Chosen lazily on the first call, so later calls reuse the same right-side source.
        if (mRight == null) {
            if (mSharedVars.length == 0) {
                // the left and right share no variables, so nothing is subtracted
                mRight = Collections.emptySet();
            }
            else {
                // Each iterator() call resets the right operand and hands it back, so every left
                // solution scans the right from its first solution.
                mRight = () -> {
                    getRightArg().reset();
                    return getRightArg();
                };
            }
        }

        while (getLeftArg().hasNext()) {

            final Solution aSoln = getLeftArg().next();
            // Iterators.any stops at the first compatible right solution, so a match early in the
            // right operand ends the scan sooner.
            final boolean compatible = Iterators.any(mRight.iterator(), theRightSolution -> isCompatibleWith(theRightSolution, aSoln, mSharedVars));
            if (!compatible) {
                return aSoln;
            }
        }
        return endOfData();
    }

    /**
     * Compatible means every shared variable bound to a non-zero value on both sides agrees, and
     * at least one such variable exists; a zero on either side is skipped. Example with shared x
     * and y: left x=5, y=0 against right x=5, y=7 skips y, matches on x and returns true. Against
     * right x=6 it returns false.
     */
    private boolean isCompatibleWith(final Solution theRight, final Solution theLeft, final int[] theVars) {
        boolean atLeastOneCompatible = false;
        for (final int aVar : theVars) {
            final long r = theRight.get(aVar);
            final long l = theLeft.get(aVar);
            if (r != 0 && l != 0) {
                if (r != l) {
                    return false;
                }
                atLeastOneCompatible = true;
            }
        }
        // False when no shared variable is non-zero on both sides, so such a left solution is not
        // removed by that right solution.
        return atLeastOneCompatible;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
