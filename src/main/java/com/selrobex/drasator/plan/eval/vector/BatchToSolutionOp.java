package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.OperatorMemoryMetrics;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.SolutionComparator;

import java.util.Comparator;
import java.util.Set;

/**
 * Adapter operator that pivots from a batch sequence to a solution sequence.
 *
 */
public class BatchToSolutionOp implements Operator, BindsVariables
{

    /**
     * Context for operation.
     */
    private final BatchOpContext mContext;

    /**
     * Underlying operator
     */
    private final BatchOperator mArg;

    /**
     * Sort key for operator.
     */
    private final int mSortKey;

    /**
     * Single reusable solution.
     */
    private final LeanSolution mSolution;

    /**
     * Convenience reference to {@link #mSolution} long registers.
     */
    private final long[] mSolutionRegisters;

    /**
     * An array representation of the variables we're reading.
     */
    private final int[] mVariables;

    /**
     * Current batch, or {@code null} if none.
     */
    private SolutionBatch mBatch;

    /**
     * Current offset into {@link #mBatch}.
     */
    private int mRowOffset = 0;

    /**
     * Lazy reset flag.
     */
    private boolean mLazyReset = false;

    /**
     * Closed flag.
     */
    private boolean mClosed = false;

    /**
     * Construct.
     *
     * @param theOp The underlying abstract operator.
     */
    public BatchToSolutionOp(BatchOperator theOp) {
        this(theOp.getContext(), theOp);
    }

    /**
     * Construct.
     *
     * @param theContext The associated context.
     * @param theVectorOp The underlying abstract operator.
     */
    public BatchToSolutionOp(BatchOpContext theContext, BatchOperator theVectorOp) {
        this(theContext, theVectorOp, false);
    }

    /**
     * Construct.
     *
     * @param theContext The associated context.
     * @param theVectorOp The underlying abstract operator.
     */
    public BatchToSolutionOp(BatchOpContext theContext, final BatchOperator theVectorOp, boolean allowDuplicates) {
        assert !(theVectorOp instanceof SolutionToBatchOp) : "Should never pivot from BatchToSolutionOp";
        mContext = theContext;
        mArg = theVectorOp;
        // The wrapped operator must be sorted on a single key; that key drives reset with a bound
        // and skipTo.
        mSortKey = mArg.getSortType().getSingleSortKey();

        // Create a solution which can hold all values
        Set<Integer> vars = mArg.getVars();
        LeanSolutionFactory factory = new LeanSolutionFactory(mArg.getVars(), allowDuplicates);
        // This one solution is overwritten on every next and peek, so callers must copy values
        // they need to keep.
        mSolution = factory.newSolution();

        // Cache registers.
        mSolutionRegisters = mSolution.getRegisters();

        mVariables = SolutionBatchUtils.toVariableArray(vars);
    }

    public BatchOperator getArg() {
        return mArg;
    }

    @Override
    public Set<Integer> getVars() {
        // Return original set.
        return mArg.getVars();
    }

    @Override
    public Set<Integer> getBoundVars() {
        return mArg.getBoundVars();
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return mContext.getExecutionContext();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() throws OperatorException {
        if (!mClosed) {
            mClosed = true;
            mArg.close();
            mContext.releaseBatch(mBatch);
            mBatch = null;
        }
    }

    @Override
    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Unlike close, this leaves the argument operator open.
     */
    @Override
    public void closeNonRecursively() {
        mClosed = true;
        mContext.releaseBatch(mBatch);
        mBatch = null;
    }

    @Override
    public void reset() throws OperatorException {
        // The reset is deferred until the next hasNext, next, peek or skipTo, so skipTo can still
        // cancel it.
        mLazyReset = true;
    }

    /**
     * Must be called before every I/O request to the underlying operator.
     */
    private void mayNeedReset(Solution theBound) {
        // A bound also forces a reset, and the argument is restarted at the bound's sort key
        // value.
        if (mLazyReset || theBound != null) {
            mLazyReset = false;
            mContext.releaseBatch(mBatch);
            mBatch = null;
            if (theBound != null) {
                mArg.reset(theBound.get(mSortKey));
            }
            else {
                mArg.reset();
            }
        }
    }

    @Override
    public boolean hasNext() throws OperatorException {
        mayNeedReset(null);
        if (mBatch == null || mRowOffset >= mBatch.size()) {
            return _fetchNextBatch();
        }
        else {
            return true;
        }
    }

    private void _peek() {
        mayNeedReset(null);
        if ((mBatch == null || mRowOffset >= mBatch.size()) && !_fetchNextBatch()) {
            throw new OperatorException("No more data available");
        }
        populateSolution();
    }

    @Override
    public Solution next() throws OperatorException {
        _peek();
        // populateSolution has already read the row at the current offset; the offset moves only
        // here, so peek can repeat the same row.
        mRowOffset++;
        return mSolution;
    }

    /**
     * Use values from current batch to fill out the solution data registers. If the solution has more registers than
     * variables, the values are written starting at the second register.
     */
    private void populateSolution() {
        int j = 0;
        // With an extra register, values start at index 1 so the variables still map one-to-one.
        if (mSolutionRegisters.length > mVariables.length) {
            // Skip the leading register.
            j = 1;
        }
        for (int var : mVariables) {
            mSolutionRegisters[j++] = mBatch.get(var, mRowOffset);
        }
    }

    /**
     * Attempts to load a new current batch, setting current offset to 0. Returns {@code true} if the loaded batch is non-empty,
     * otherwise returns {@code false}.
     *
     * @return {@code true} if a new non-empty batch was loaded.
     */
    private boolean _fetchNextBatch() {

        // The execution context is checked once per batch pulled, not once per row.
        mContext.getExecutionContext().check();

        // We are definitely not using the old batch anymore.
        mContext.releaseBatch(mBatch);
        mBatch = mArg.next();
        mRowOffset = 0;

        // A null or empty batch ends iteration.
        if (mBatch == null || mBatch.size() <= 0) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Unsupported.
     */
    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Solution peek() throws OperatorException {
        _peek();
        return mSolution;
    }

    @Override
    public OperatorMemoryMetrics getMemoryMetrics() {
        return OperatorMemoryMetrics.EMPTY;
    }

    @Override
    public SortType getSortType() {
        return mArg.getSortType();
    }

    @Override
    public boolean skipTo(Solution theElement) {
        return skipTo(theElement, null);
    }

    @Override
    public boolean skipTo(Solution theElement, Solution theBound) {
        long sortVal = theElement.get(mSortKey);
        // A pending reset is dropped when the target lies beyond the last returned row, because
        // plain forward skipping then gives the same result. The last returned row is offset - 1,
        // or row 0 when none has been returned yet. For example, if the last value was 40, seeking
        // 50 keeps the position while seeking 30 still resets.
        if (mLazyReset && mBatch != null) {
            // Special case, is the current row really needs reset?
            short lastRow = (short) (mRowOffset > 0 ? mRowOffset - 1 : mRowOffset);
            long lastRet = mBatch.get(mSortKey, lastRow);
            mLazyReset = lastRet >= sortVal;
        }
        mayNeedReset(theBound);
        // Check whether the current batch already contains what we're looking for.

        if (mBatch == null || mRowOffset >= mBatch.size()) {
            // No batch, we can rewind.
        }
        else {
            // Seek to first row >= offset.
            mRowOffset = mBatch.seekTo(mSortKey, (short) mRowOffset, sortVal);
            if (mRowOffset < mBatch.size()) {
                return true;
            }
        }
        // Release current batch and skip
        mContext.releaseBatch(mBatch);
        mBatch = null;
        // The next hasNext or next loads the batch the argument is positioned at after the skip.
        return mArg.skip(mSortKey, sortVal);
    }

    @SuppressWarnings("unused")
    private static void debugPrint(String point, Solution sol, QueryMappingDictionary dict) {
        System.out.println(point);
        sol.forEach(c -> {
            System.out.print(c.name + " = ");
            System.out.print(c.valueID + " (" + dict.getValue(c.valueID) + ")\t");
        });
        System.out.println();
        System.out.println();
    }

    @Override
    public Comparator<Solution> comparator() {
        return new SolutionComparator(mArg.getSortType().getSingleSortKey());
    }

    @Override
    public long estimatedSize() {
        return 0;
    }

	public Operator copyForArgument(BatchOperator newChildOp) {
		return new BatchToSolutionOp(mContext, newChildOp);
	}
}
