package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Minus operator over batches. The right hand side is built into a solution table on first use and every batch of
 * the left hand side is reduced to the rows which have no compatible row in that table. Batches which end up empty
 * are released and the next left batch is fetched.
 */
public class MinusBatchOp extends AbstractSkippingBatchOperator implements BinaryBatchOp {

    protected final BatchOperator mLeft, mRight;
    protected SolutionBatchTable mTable = null;
    protected final Set<Integer> mCommonVars, mAssuredVars;
    protected final int[] mNonAssuredVars;

    public MinusBatchOp(BatchOpContext ctx,
                        BatchOperator left,
                        BatchOperator right,
                        Set<Integer> assuredVars,
                        Set<Integer> nonAssuredVars) {
        // Skipping is keyed on the left input's single sort variable, because only the left side
        // is ever skipped.
        super(ctx, left.getSortType().getSingleSortKey());
        mLeft = left;
        mRight = right;
        // The table is keyed on all shared variables. Non-assured ones are checked again row by
        // row, since they may be unbound (0) on either side.
        mCommonVars = Sets.union(assuredVars, nonAssuredVars);
        mAssuredVars = assuredVars;
        mNonAssuredVars = SolutionBatchUtils.toVariableArray(nonAssuredVars);
        assert nonAssuredVars.isEmpty() || !mAssuredVars.containsAll(nonAssuredVars);
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator getLeft() {
        return mLeft;
    }

    @Override
    public BatchOperator getRight() {
        return mRight;
    }

    @Override
    public Set<Integer> getVars() {
        return mLeft.getVars();
    }

    @Override
    public SortType getSortType() {
        return mLeft.getSortType();
    }

    @Override
    protected void resetChildren(long inclusiveBound) {
        mLeft.reset(inclusiveBound);
        // The right side gets no bound: it is consumed whole into the table, never skipped.
        mRight.reset();
    }
    
    @Override
    protected void performStateReset() {
    }

    /**
     * Kept as a field because the lambdas in deduct cannot assign to a local variable.
     */
    private short mOutRowIdx = 0;

    protected SolutionBatch deduct(SolutionBatch input) {
        // Survivors are compacted in place. The write index never exceeds the read index as long
        // as rows are reported in ascending order.
        short[] selection = input.getRWSelection();
        mOutRowIdx = 0;

        // With only assured variables, a table hit on them is already a full compatibility match.
        if (mNonAssuredVars.length == 0) {
            mTable.containsCompatible(input, (inRowIdx, contains) -> {
                if (!contains) {
                    selection[mOutRowIdx++] = selection[inRowIdx];
                }
            });
        } else {
            // Candidates from the table still need checking on the non-assured variables, where 0
            // matches anything.
            mTable.compatibleWith(input, (inRowIdx, row, seq) -> {
                if (!existsOnTheRight(row, seq, mNonAssuredVars)) {
                    selection[mOutRowIdx++] = selection[inRowIdx];
                }
            });
        }

        // no rows survived
        if (mOutRowIdx == 0) {
            // Returning null makes computeNext release nothing further and pull the next left
            // batch.
            mContext.releaseBatch(input);
            return null;
        }

        input.select((short) 0, mOutRowIdx);
        return input;
    }

    protected SolutionBatchTable buildSolutionTable() {
        assert mRight.getVars().containsAll(mCommonVars) : "RHS must produce all the common variables";
        // The builder is closed even if consuming the right side fails; the built table outlives
        // it.
        try (SolutionBatchTable.Builder builder = mContext.getBatchSequence().table(mContext, mCommonVars, mAssuredVars, -1, addCanceller())) {
            mRight.forEachRemaining(mContext.getExecutionContext().getMonitor(), builder::add);
            return builder.build();
        }
    }

    @Override
    protected final SolutionBatch computeNext() {
        // Built lazily, so the entire right side is read only once the first left batch is
        // requested.
        if (mTable == null) {
            mTable = buildSolutionTable();
        }
        SolutionBatch ret;
        do {
            // Checked on every left batch, because many batches may be dropped in a row without
            // anything being returned.
            mContext.getExecutionContext().check();
            final SolutionBatch input = mLeft.next();
            if (input == null) {
                return endOfData();
            }
            assert input.size() > 0;
            ret = deduct(input);
        } while (ret == null);
        return ret;
    }

    @Override
    protected final SolutionBatch computeSkipTo(int var, long value) {
        // Only the left side is skipped; the table already holds every right row.
        if (!mLeft.skip(var, value)) {
            return endOfData();
        }
        return computeNext();
    }

    @Override
    public void close() {
        AutoCloser.close(mTable, mLeft, mRight, super::close);
    }

    @Override
    public BatchOperator copyForArguments(BatchOperator left, BatchOperator right) {
        Set<Integer> nonAssured = Arrays.stream(mNonAssuredVars).boxed().collect(Collectors.toSet());
        MinusBatchOp op = new MinusBatchOp(mContext, left, right, mAssuredVars, nonAssured);
        // When the same right input is reused, the table moves to the copy. Nulling it here keeps
        // close and closeNonRecursively on this operator from closing the copy's table.
        if (right == mRight) {
            op.mTable = mTable;
            mTable = null;
        }
        op.mMemMetricsCollector = this.mMemMetricsCollector;
        return op;
    }

    @Override
    public void closeNonRecursively() {
        // Closes the table but not the children.
        AutoCloser.close(mTable, super::close);
    }

    /**
     * Returns true if any selected row of {@code theRight} is compatible with {@code theLeftSolution} on the given
     * variables. A value of 0 on either side is unbound and compatible with anything. Incompatible rows are marked
     * as deselected in the selection of {@code theRight}.
     */
    protected static boolean existsOnTheRight(Solution theLeftSolution, SolutionBatch theRight, int[] filterVars) {
        // This narrows the selection of theRight in place. For example, left value 5 against right
        // rows 5, 0, 7 deselects only 7 and returns true.
        short size = theRight.size();
        short[] sel = theRight.getRWSelection();

        for (int aVar : filterVars) {
            long aLeftVal = theLeftSolution.get(aVar);
            // a value of 0 is unbound, so it is compatible
            if (aLeftVal != 0 && theRight.hasColumn(aVar)) {
                long[] col = theRight.getROColumn(aVar);

                // deselect every row on the right side which is bound to a different value
                for (short row = 0; row < size; row++) {
                    // A negative selection entry marks a row already dropped.
                    if (sel[row] >= 0) {
                        long aRightVal = col[sel[row]];
                        if (aRightVal != 0 && aRightVal != aLeftVal) {
                            // select it out
                            sel[row] = -1;
                        }
                    }
                }
            }
        }

        // if any remain, then one of them is compatible
        for (short row = 0; row < size; row++) {
            if (sel[row] >= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Pulls batches from the right sequence and returns true as soon as one of them holds a row compatible with
     * {@code theLeftSolution} on {@code theNonAssuredVariables}; returns false if no such row is found. Every pulled
     * batch is released.
     */
    protected final boolean existsOnTheRight(Solution theLeftSolution,
                                                       BatchSequence theRightSequence,
                                                       int[] theNonAssuredVariables) throws OperatorException {
        // Every pulled batch, including the matching one, is released before returning, so callers
        // must not keep it.
        SolutionBatch b = theRightSequence.next();

        // no need to do additional checks since we're comparing to assured vars
        if (theNonAssuredVariables.length == 0) {
            if (b != null) {
                mContext.releaseBatch(b);
                return true;
            }
            return false;
        }

        for (; b != null; b = theRightSequence.next()) {
            boolean exists = existsOnTheRight(theLeftSolution, b, theNonAssuredVariables);
            // release the batch and fetch the next one if it does not exist
            mContext.releaseBatch(b);
            if (exists) {
                return true;
            }

        }
        return false;
    }
}
