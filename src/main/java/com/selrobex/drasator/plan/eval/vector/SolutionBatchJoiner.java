package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Implements a join of a single {@link Solution} (left) with a {@link SolutionBatch} (right), optionally
 * filtered by a join condition.
 */
public class SolutionBatchJoiner implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolutionBatchJoiner.class);

    /**
     * The join keys are those variables that are shared across left and right. We also store the variables that
     * only the left but not the right has. They are set as the (non-batched!) value onto the new column of the output.
     */
    private final int[] mJoinKeys;
    private final int[] mLeftNonKeys;

    private final BatchOpContext mContext;

    private final Expression mCondition;

    private final ValueSolution mValueSolution;

    /**
     * Create a new join.
     * @param  theContext Context used to acquire and release batches.
     * @param leftVars Left side variables
     * @param rightVars Right side variables.
     */
    public SolutionBatchJoiner(final BatchOpContext theContext, final Set<Integer> leftVars, final Set<Integer> rightVars) {
        this(theContext, leftVars, rightVars, null);
    }

    public SolutionBatchJoiner(final BatchOpContext theContext,
                                final Set<Integer> leftVars,
                                final Set<Integer> rightVars,
                                final Expression theCondition) {
        mContext = theContext;
        mCondition = theCondition;
        // The ValueSolution is built only when there is a condition, since only
        // filterJoinCondition uses it.
        mValueSolution = mCondition != null ? new ValueSolution(mContext.getMappings()) : null;

        ImmutableList.Builder<Integer> keyList = ImmutableList.builder();
        ImmutableList.Builder<Integer> leftList = ImmutableList.builder();
        // Each left variable goes into exactly one list: join keys if the right has it too,
        // left-only otherwise. Right-only variables already have columns, so they need no
        // handling.
        for (int left : leftVars) {
            if (rightVars.contains(left)) {
                keyList.add(left);
            }
            else {
                leftList.add(left);
            }
        }

        mJoinKeys = Ints.toArray(keyList.build());
        mLeftNonKeys = Ints.toArray(leftList.build());
    }

    /**
     * Return a batch which has a column for every variable bound in sol.
     * <p>
     * If theRight has enough free vector slots, the missing columns are added to it in place; otherwise it is
     * copied into a new batch with the extra columns and released.
     * </p>
     * @param sol The left solution.
     * @param theRight Right side.
     * @return theRight itself or a new batch with the additional columns.
     */
    private SolutionBatch extend(final Solution sol, final SolutionBatch theRight) {
        int[] varsToAdd = new int[mLeftNonKeys.length + mJoinKeys.length];
        int length = 0;

        for (int var : mLeftNonKeys) {
            // A value of 0L means unbound, so unbound left-only variables get no column at all.
            if (sol.get(var) != 0L) {
                assert !theRight.hasColumn(var) : "Should never occur on the right";
                varsToAdd[length++] = var;
            }
        }

        final int leftOnlyCount = length;

        for (int var : mJoinKeys) {
            // A key that is already a right column needs no new column. A key bound only on the
            // left gets a column here, which filterJoinKeys then fills.
            if (!theRight.hasColumn(var) && sol.get(var) != 0L) {
                varsToAdd[length++] = var;
            }
        }

        if (theRight.freeVectorSlots() >= length) {
            /*
             * We have enough space to add the columns directly.
             */
            for (int j = 0; j < length; j++) {
                int var = varsToAdd[j];
                boolean doClear = sol.get(var) == 0L || j >= leftOnlyCount;
                theRight.addVariable(var, doClear);
            }

            return theRight;
        }

        // Trim to the filled prefix, because the unused tail slots hold 0 and would otherwise add
        // variable 0 to the set.
        if (length < varsToAdd.length) {
            varsToAdd = Arrays.copyOfRange(varsToAdd, 0, length);
        }

        final Set<Integer> set = new HashSet<Integer>(Ints.asList(varsToAdd));
        // On this path theRight is released and a new batch comes back in its place.
        return SolutionBatchUtils.copyAndExtend(mContext, theRight, set);
    }

    /**
     * Join the left solution with the right batch.
     * <ul>
     *     <li>Variables bound only on the left are filled into their column for every row.</li>
     *     <li>Join keys bound on the left either fill an unbound right value or deselect rows with a different value.</li>
     * </ul>
     *
     * @param theLeft The left Solution.
     * @param theRight The right side.
     * @return The joined batch, or null if no row remains.
     */
    public SolutionBatch join(final Solution theLeft, final SolutionBatch theRight) {
        SolutionBatch output = extend(theLeft, theRight);

        // First, copy in the columns which exist only on the left.
        for (int var : mLeftNonKeys) {
            final long value = theLeft.get(var);

            if (value != 0L) {
                output.fillColumn(var, value);
            }
        }

        // Deselected rows are marked -1 but not removed, so size is still the row count before
        // filtering.
        short size = filterJoinKeys(theLeft, theRight, output);

        if (mCondition != null) {
            // filterJoinCondition skips the -1 entries and compacts in the same pass.
            size = filterJoinCondition(output, size);
        } else if (mJoinKeys.length > 0) {
            // If there is a condition, the compactSelection is done in filterJoinCondition -- don't do it twice.
            size = SolutionBatchUtils.compactSelection(output, size);
        }

        if (size > 0) {
            // Reselect 0..size so the batch size matches the compacted selection.
            output.select((short) 0, size);
            return output;
        }
        else {
            // The joiner owns the emptied batch and releases it, and the caller gets null.
            mContext.releaseBatch(output);
        }
        return null;
    }

    private short filterJoinKeys(final Solution theLeft, final SolutionBatch theRight, final SolutionBatch output) {
        short size = output.size();
        if (mJoinKeys.length == 0) {
            return size;
        }

        short[] sel = output.getRWSelection();
        // Then, filter out the values that are not same as left-side.
        for (int var : mJoinKeys) {
            final long aLeftValue = theLeft.get(var);
            if (aLeftValue != 0L) {
                // This tests theRight, not output, because extend has already given output this
                // column. When extend added it to theRight in place, it was cleared, so the loop
                // below fills every selected row with the left value.
                if (!theRight.hasColumn(var)) {
                    output.fillColumn(var, aLeftValue);
                }
                else {
                    final long[] aRightValues = output.getRWColumn(var);
                    short row = 0;
                    while (row < size) {
                        short idx = sel[row];
                        // Skip rows that an earlier join key has already deselected.
                        if (idx >= 0) {
                            long aRightValue = aRightValues[idx];
                            if (aRightValue == 0L) {
                                // Unbound on the right: take the left value
                                aRightValues[idx] = aLeftValue;
                            }
                            else if (aLeftValue != aRightValue) {
                                // Otherwise we just filter out the row here.
                                sel[row] = -1;
                            }
                        }
                        row++;
                    }
                }
            }
        }

        return size;
    }

    private short filterJoinCondition(final SolutionBatch batch, final short size) {
        final short[] selection = batch.getRWSelection();
        final SolutionBatch.Row row = batch.getRow();

        short outIdx = 0;
        for (short inIdx = 0; inIdx < size; inIdx++) {
            if (selection[inIdx] >= 0) {
                row.setRow(inIdx);
                mValueSolution.setSolution(row);
                if (test(mValueSolution)) {
                    selection[outIdx++] = selection[inIdx];
                }
            }
        }

        return outIdx;
    }

    private boolean test(final ValueSolution solution) {
        try {
            // A condition that throws IllegalArgumentException counts as false, so that row is
            // dropped instead of the join failing.
            return EvalUtil.ebv(mCondition.evaluate(solution)).isTrue();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Uncaught exception in a FILTER expression {}", mCondition, e);
            return false;
        }
    }

    @Override
    public void close() {
        // Closeables inside the condition are released only when a condition exists.
        if (mCondition != null) {
            AutoCloser autoCloser = AutoCloser.create();
            Expressions.registerCloseables(mCondition, autoCloser);
            autoCloser.close();
        }
    }
}
