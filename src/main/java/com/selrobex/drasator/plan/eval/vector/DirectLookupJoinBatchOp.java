/*
 * Joins each left row to the right operator's rows by looking up the variables both sides share in
 * an OpBasedLookupTable built over the right operator. Because lookups go straight to that table,
 * no right-side build step runs, and the right side is always treated as non-empty. The joiner
 * gets the left variables minus the right operator's sort keys, along with the right variables and
 * the optional condition.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Sets;

public final class DirectLookupJoinBatchOp extends LookupJoinBatchOp {

    /**
     * Keyed on the shared variables and queried once per left row by lookupBatchSequence. It is
     * closed together with the base operator in close.
     */
    private final OpBasedLookupTable mLookupTable;

    public DirectLookupJoinBatchOp(BatchOpContext theExecutionContext, BatchOperator theLeft, BatchOperator theRight, PlanNode thLeftNode, boolean theOuter, Expression theCondition) {
        // For example, left vars {1,2,3} with right sort keys {2} give the joiner the left set
        // {1,3}.
        super(theExecutionContext, theLeft, theRight, thLeftNode, theOuter, theCondition, new SolutionBatchJoiner(theExecutionContext, Sets.difference(theLeft.getVars(), theRight.getSortType().getSortKeys()), theRight.getVars(), theCondition));

        // For example, left vars {1,2,3} and right vars {2,3,4} give the lookup key {2,3}.
        Set<Integer> commonVars = Sets.intersection(theLeft.getVars(), theRight.getVars());

        mLookupTable = new OpBasedLookupTable(theExecutionContext, theRight, commonVars);
    }

    @Override
    protected boolean checkHasLeftOnInit() {
        return true;
    }

    @Override
    protected void buildRHSLookupTable(OperationTracker tracker) {
        // Nothing to do
    }

    @Override
    protected boolean isRHSEmpty() {
        // Always false, so the right side counts as non-empty whatever it holds.
        return false;
    }

    @Nonnull
    @Override
    protected BatchSequence lookupBatchSequence(SolutionBatch.Row row) {
        return mLookupTable.lookup(row);
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public void close() {
        AutoCloser.close(() -> super.close(), mLookupTable);
    }

    @Override
    public BatchOperator copyForArguments(BatchOperator left, BatchOperator right) {
        // The copy builds a new lookup table over the new right argument, but it reuses the same
        // condition object.
        return new DirectLookupJoinBatchOp(mContext, left, right, mLeftNode, mIsOuter, mCondition);
    }


    @Override
    public String toString() {
        return "DirectLookupBatchJoin(keys=" + mRHS.getSortType().getSingleSortKey() + (mIsOuter ? " outer" : "") + (mCondition != null ? ", " + mCondition: "") + ")";
    }
}
