package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.FastCompare;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.SemiFastCompare;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public interface SolutionBatchUtils {
    /**
     * The result is sorted ascending whatever the set's iteration order, e.g. {5, 1, 3} gives [1,
     * 3, 5].
     */
    static int[] toVariableArray(final Set<Integer> vars) {
        int[] array = new int[vars.size()];
        int i = 0;

        for (int var : vars) {
            array[i++] = var;
        }
        Arrays.sort(array);
        return array;
    }

    /**
     * Remove all the deselected (-1) entries in the selection by moving the selected ones to the front.
     * @param  batch The batch.
     * @param maxSize The last entry to be inspected.
     * @return The new size.
     */
    static short compactSelection(SolutionBatch batch, final short maxSize) {
        final short[] selection = batch.getRWSelection();

        short outIdx = 0;
        for (short inIdx = 0; inIdx < maxSize; inIdx++) {
            if (selection[inIdx] >= 0) {
                selection[outIdx++] = selection[inIdx];
            }
        }
        return  outIdx;
    }

    /**
     * Add the new variables to the batch in place if it has enough free vector slots, otherwise copy it into a
     * new batch that also has the new variables.
     *
     * @param context The context (we may need to get a new batch if there is no room)
     * @param input Batch to extend
     * @param newVars The new variables.
     * @return The input or a new batch with the new variables.
     */
    static SolutionBatch extend(final BatchOpContext context, final SolutionBatch input, final Set<Integer> newVars) {
        // The in-place path needs one free slot per new variable, and the assert below relies on
        // this check.
        if (input.freeVectorSlots() >= newVars.size()) {
            for (Integer var : newVars) {
                boolean didAdd = input.addVariable(var, false);
                assert didAdd : "Must succeed";
            }
            return input;
        }
        return copyAndExtend(context, input, newVars);
    }

    static SolutionBatch copyAndExtend(BatchOpContext context, SolutionBatch input, Set<Integer> newVars) {
        // The new batch has the union of the variables, but only the input's columns are copied.
        // The new columns stay as acquired.
        SolutionBatch output = context.acquireBatch(Sets.union(input.getVariables(), newVars));
        int[] inVars = input.getVarsInternal();
        short size = input.size();

        for (Integer var : inVars) {
            // The internal variable array ends at its first negative entry.
            if (var < 0) {
                break;
            }
            output.copyFrom(input, var, var, (short) 0, (short) 0, size);
        }

        output.select((short) 0, input.size());

        // The input is released, so callers must use only the returned batch.
        context.releaseBatch(input);

        return output;
    }

    /**
     * Block-fetch rows from argument iterator
     *
     * @param cxt Context.
     * @param vars Variables per row
     * @param iter Solution Iterator.
     * @return A new batch, or null
     */
    static SolutionBatch fetchBlock(final BatchOpContext cxt, final Set<Integer> vars, final Iterator<Solution> iter) {
        // An exhausted iterator gives null without acquiring a batch.
        if (!iter.hasNext()) {
            return null;
        }

        SolutionBatch aBatch = cxt.acquireBatch(vars);
        short batchSize = aBatch.batchSize();

        short outIdx;
        // This stops at batch capacity, leaving any remaining solutions in the iterator for the
        // next call.
        for (outIdx = 0; outIdx < batchSize && iter.hasNext(); outIdx++) {
            Solution s = iter.next();

            for (Integer var : vars) {
                aBatch.set(var, outIdx, s.get(var));
            }
        }

        if (outIdx == 0) {
            // The acquired batch must be released when no row was written.
            cxt.releaseBatch(aBatch);
            return null;
        }
        else {
            aBatch.select((short) 0, outIdx);
            return aBatch;
        }
    }

    static List<SolutionBatch> convertToBatches(final Set<Integer> vars, final Iterable<Solution> solutions, final short batchSize) {
        return convertToBatches(vars, solutions.iterator(), batchSize);
    }

    static List<SolutionBatch> convertToBatches(final Set<Integer> vars, final Iterator<Solution> solutions, final short batchSize) {

        List<SolutionBatch> batches = new ArrayList<>();
        // Full batches are added as built, and only the final partial batch gets an explicit
        // select of its filled rows. Empty input gives an empty list.
        SolutionBatch batch = new SolutionBatch(vars, batchSize);

        short batchIdx = 0;
        Iterator<Solution> aIt = solutions;
        while (aIt.hasNext()) {
            Solution soln = aIt.next();

            for (Integer var : vars) {
                batch.set(var, batchIdx, soln.get(var));
            }

            batchIdx++;
            if (batchIdx == batchSize) {
                batches.add(batch);
                batch = new SolutionBatch(vars, batchSize);
                batchIdx = 0;
            }
        }

        if (batchIdx > 0) {
            batch.select((short) 0, batchIdx);
            batches.add(batch);
        }

        return batches;
    }

    /**
     * Collect the variables that should be eagerly fetched (i.e. can not be stored lazily)
     */
    static void collectVarsToEagerFetch(final Expression expr, final ImmutableSet.Builder<Integer> builder) {
        expr.accept(new BaseExpressionVisitor() {
            @Override
            public void visit(final Variable var) {
                builder.add(var.getName());
            }

            @Override
            public void visit(final Compare theExpr) {
                if (theExpr instanceof SemiFastCompare) {
                    theExpr.getFirstArg().accept(this);
                } else if (!(theExpr instanceof FastCompare)) {
                    super.visit(theExpr);
                }
            }

            @Override
            public void visit(final SameTerm theExpr) {
                // do nothing
            }

            @Override
            public void visit(final Or theExpr) {
                theExpr.getFirstArg().accept(this);
            }

            @Override
            public void visit(final If theExpr) {
                theExpr.getFirstArg().accept(this);
            }

            @Override
            public void visit(final Bound theExpr) {
                Expression arg = theExpr.getArg();
                if (!(arg instanceof ProvidesLong)) {
                    arg.accept(this);
                }
            }
        });
    }
}
