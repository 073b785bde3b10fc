package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Implements a minus operator with a special shortcut: the right argument is used
 * directly as the solution table instead of being materialized.
 */
final class SkipLookupMinusOp extends MinusOp {
    /**
     * Construct an operator representing {@code theLeftArg MINUS theRightArg }
     *
     * @param theIndex the execution context
     * @param theLeftArg the left argument
     * @param theRightArg the right argument, sorted on a variable of the left argument
     */
    SkipLookupMinusOp(ExecutionContext theIndex, Operator theLeftArg, Operator theRightArg) {
        // No key variables and an empty-table builder factory are passed because
        // buildSolutionTable is overridden to read the right argument directly. The inherited
        // table building is never used for the right side.
        super(theIndex, theLeftArg, theRightArg, new int[0], SolutionTables.emptyTableBuilderFactory());
        // The right argument must be sorted on a single key that is also a variable of the left
        // argument. Otherwise construction fails with IllegalArgumentException.
        Preconditions.checkArgument(theLeftArg.getVars().contains(theRightArg.getSortType().getSingleSortKey()));
    }

    @Override
    SolutionTable buildSolutionTable() {
        return new OpBasedSolutionTable(getRightArg());
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight, boolean theClose) {
        BinaryOperator copy = new SkipLookupMinusOp(mExecutionContext, theLeft, theRight);
        if (theClose) {
            // This only calls the no-op below, so the arguments handed to the copy stay open.
            closeNonRecursively();
        }
        return copy;
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        // does nothing
    }
}
