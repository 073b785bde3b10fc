/*
 * Removes from each left batch the rows that have a match on the right, using a lookup table built
 * over the right operator and the assured variables. deduct compacts the selection in place,
 * keeping only the rows for which existsOnTheRight finds no match among the looked-up right rows.
 * It releases the batch and returns null once no row remains.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public final class SortedMinusBatchOp extends MinusBatchOp {
    /**
     * Variables compared against the right side, excluding the right side's sort key.
     */
    private final int[] mFilterVars;

    public SortedMinusBatchOp(final BatchOpContext ctx,
                              final BatchOperator left,
                              final BatchOperator right,
                              final Set<Integer> assuredVars,
                              final Set<Integer> nonAssuredVars) {
        super(ctx, left, right, assuredVars, nonAssuredVars);
        Set<Integer> filterVars = new HashSet<>(assuredVars);
        filterVars.addAll(nonAssuredVars);
        filterVars.remove(right.getSortType().getSingleSortKey());
        // The right side's sort key is left out, and toVariableArray returns the remaining
        // variables sorted.
        mFilterVars = SolutionBatchUtils.toVariableArray(filterVars);
    }

    @Override
    protected SolutionBatchTable buildSolutionTable() {
        return new OpBasedLookupTable(mContext, mRight, mAssuredVars);
    }

    @Override
    protected SolutionBatch deduct(final SolutionBatch input) {
        short[] selection = input.getRWSelection();
        short size = input.size();
        short outIdx = 0;
        SolutionBatch.Row row = input.getRow();
        for (short i = 0; i < size; i++) {
            row.setRow(i);
            // Try-with-resources closes each looked-up sequence before the next row is handled.
            try (BatchSequence seq = mTable.lookup(row)) {
                if (!existsOnTheRight(row, seq, mFilterVars)) {
                    selection[outIdx++] = selection[i];
                }
            }
        }

        if (outIdx == 0) {
            mContext.releaseBatch(input);
            return null;
        }
        input.select((short) 0, outIdx);
        return input;
    }

    @Override
    protected void resetChildren(final long inclusiveBound) {
        // Only the left child is reset with the bound.
        mLeft.reset(inclusiveBound);
    }

    @Override
    public BatchOperator copyForArguments(final BatchOperator left, final BatchOperator right) {
        // The non-assured variables are held as an int array, so they are boxed back into a set
        // for the new instance.
        Set<Integer> nonAssured = Arrays.stream(mNonAssuredVars).boxed().collect(Collectors.toSet());
        return new SortedMinusBatchOp(mContext, left, right, mAssuredVars, nonAssured);
    }
}
