/*
 * Removes duplicate rows from a batch by copying each row's values for the chosen variables into a
 * LeanSolution and adding it to a set built from LinkedSolutionLookupTable. Rows whose tuple was
 * not yet present are written to the read-write selection vector starting at selIdx, and the count
 * written is returned. The set keeps its contents across calls until reset.
 */
package com.selrobex.drasator.plan.eval.vector.collection;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionSet;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.util.LinkedSolutionLookupTable;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;

import java.util.Set;

public class SimpleDistinctBatchFilter implements DistinctBatchFilter {

    LeanSolutionFactory mFactory;
    private final SolutionSet.SolutionSetBuilder mTableBuilder;
    private final Set<Integer> mVars;

    public SimpleDistinctBatchFilter(Set<Integer> vars, int initCapacity) {
        mTableBuilder = LinkedSolutionLookupTable.setBuilderFactory(initCapacity).get(null);
        mFactory = new LeanSolutionFactory(vars);
        mVars = vars;
    }

    @Override
    public short filter(SolutionBatch theBatch, short inRowIdx, short outRowIdx,
                        short selIdx) throws OperatorException {
        short outIdx = selIdx;
        final short[] selection = theBatch.getRWSelection();
        // A new solution is created only after the current one has been stored in the set, so the
        // object holding a duplicate is simply overwritten by the next row.
        LeanSolution solution = mFactory.newSolution();
        for (short row = inRowIdx; row < outRowIdx; row++) {
            for (Integer var : mVars) {
                solution.set(var, theBatch.get(var.intValue(), row));
            }
            if (mTableBuilder.addIfAbsent(solution)) {
                selection[outIdx++] = selection[row];
                solution = mFactory.newSolution();
            }
        }
        int remain = outIdx - selIdx;
        return (short) remain;
    }

    @Override
    public void reset() {
        mTableBuilder.reset();
    }

    @Override
    public void close() {
        mTableBuilder.close();
    }
}
