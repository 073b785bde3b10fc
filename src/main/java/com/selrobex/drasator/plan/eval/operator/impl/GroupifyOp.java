/*
 * Groups the solutions of an input operator by its group variables without computing aggregates,
 * leaving the grouping itself to AbstractGroupOp with a resettable sequence builder.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;
import com.selrobex.drasator.plan.eval.operator.GroupByOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Set;

/**
 * <p>Implementation of the {@code GROUP BY group(Cx+)} where Cx is a vector of columns to group by. It uses the groupify algorithm</p>
 */
public final class GroupifyOp extends AbstractGroupOp<SolutionSequence.ResettableBuilder> implements GroupByOperator {

    /**
     * The distinct-solutions filter factory is passed through to the superclass for grouping.
     */
    public GroupifyOp(ExecutionContext theContext, Operator theArg, DistinctSolutionsFilterFactory theFilterFactory) {
        super(theContext, theArg, theFilterFactory);
    }

    GroupifyOp(ExecutionContext theContext, Operator theArg) {
        super(theContext, theArg);
    }

    /**
     * Used by copyForArgument so that a copy reuses the existing grouping algorithm.
     */
    private GroupifyOp(ExecutionContext theContext, Operator theArg, Set<Integer> theGroupVars, SortType theSortType, GroupifyAlgorithm<Operator> theGroupAlgo) {
        super(theContext, theArg, theGroupVars, theSortType, theGroupAlgo);
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        // Lazy values are ruled out only when memory management is on; otherwise the superclass
        // decides.
        if (!mExecutionContext.isMemoryManagementEnabled()) {
            return super.mayGenerateLazyValues();
        } else {
            return LazyValues.No;
        }
    }

    @Override
    public AbstractUnaryOperator copyForArgument(Operator theArg) {
        assert mArg.getSortType().equals(theArg.getSortType());

        GroupifyOp op = new GroupifyOp(mExecutionContext,
                                       theArg,
                                       mGroupVarIndexes,
                                       mSortType,
                                       mGroupify);
        // The copy reports to the same memory metrics collector as this operator.
        op.mMemMetricsCollector = mMemMetricsCollector;
        return op;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Groupify";
    }

    @Override
    protected String render() {
        // No extra arguments are rendered, as only the fixed label from toString describes this
        // operator.
        return "";
    }
}
