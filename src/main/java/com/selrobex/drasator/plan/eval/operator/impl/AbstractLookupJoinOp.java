/*
 * A base for joins that look up solutions of a solution table by the variables both inputs share.
 * It stores those key indexes and a table builder factory for subclasses, and passes the operands,
 * outer flag, condition and sort type on to JoinOp.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

/**
 * Support for lookups of values of {@link SolutionTable} by specific indexed variables
 */
abstract class AbstractLookupJoinOp extends JoinOp {

    /**
     * The variables that will be used to look up solutions in the hash
     */
    protected final int[] mHashIndexes;

    /**
     * Kept for subclasses to build the lookup table; the wildcard leaves the concrete table type
     * open.
     */
    protected final SolutionTable.SolutionTableBuilderFactory<?> mTableBuilderFactory;

    protected AbstractLookupJoinOp(final ExecutionContext theContext, final Operator theLeft, final Operator theRight,
                                   final Set<Integer> theRightVars, final boolean theOuter, final Expression theCondition,
                                   final int[] theCommonVars, final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {

        // Without an explicit sort type, the join takes the left operand's sort order.
        this(theContext, theLeft, theRight, theRightVars, theOuter, theCondition, theCommonVars, theBuilderFactory, theLeft.getSortType());
    }

    protected AbstractLookupJoinOp(final ExecutionContext theContext, final Operator theLeft, final Operator theRight,
                                   final Set<Integer> theRightVars, final boolean theOuter, final Expression theCondition,
                                   final int[] theCommonVars, final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                                   final SortType theSortType) {
        super(theContext, theLeft, theRight, theRightVars, theOuter, theCondition, theSortType);
        // The array is stored as passed, not copied, so later changes by the caller show through
        // getJoinKeys.
        mHashIndexes = theCommonVars;
        mTableBuilderFactory = theBuilderFactory;
    }

    /**
     * Returns the same array held in mHashIndexes.
     */
    int[] getJoinKeys() {
        return mHashIndexes;
    }
}
