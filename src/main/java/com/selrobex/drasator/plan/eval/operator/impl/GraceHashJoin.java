package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.filter.Expression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Implements a kind of GRACE hash join. The right argument is consumed in partitions of at most a fixed number of solutions; each
 * partition is loaded into a hash table, and the whole left argument is scanned and probed against it. The left argument is reset for
 * every partition. The output is unsorted.
 * </p>
 */
final class GraceHashJoin extends AbstractLookupJoinOp {

    private static final Logger LOGGER = LoggerFactory.getLogger(GraceHashJoin.class);

    private final long mTableSizeThreshold;

    private SolutionTable mHashtable = null;
    private Solution mLeftHead = null;
    private GraceHashJoin.State mState;

    private CloseableIterator<Solution> mTableSolutions;

    GraceHashJoin(final ExecutionContext theContext,
                  final Operator theLeft,
                  final Operator theRight,
                  final int[] theCommonVars,
                  final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory) {
        // default number of solutions per partition
        this(theContext, theLeft, theRight, theCommonVars, theBuilderFactory, 2000000L);
    }

    GraceHashJoin(final ExecutionContext theContext,
                  final Operator theLeft,
                  final Operator theRight,
                  final int[] theCommonVars,
                  final SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory,
                  final long theTableThreshold) {
        // Output is unsorted because the left side is rescanned from the start for every
        // partition.
        super(theContext, theLeft, theRight, theRight.getVars(), false, null, theCommonVars, theBuilderFactory, SortType.UNSORTED);

        mState = GraceHashJoin.State.NEXT_PARTITION;
        // number of solutions to make a new partition and hashtable
        mTableSizeThreshold = theTableThreshold;
    }

    @Override
    public JoinOp copyForArguments(final Operator theLeft, final Operator theRight, final Expression theCondition, final boolean theClose) {
        // This is enforced only when assertions are enabled.
        assert theCondition == null : "GraceHashJoin does not support join conditions.";

        final JoinOp copy =
            new GraceHashJoin(mExecutionContext, theLeft, theRight, mHashIndexes, mTableBuilderFactory, mTableSizeThreshold);

        // This operator is closed without its arguments, which the copy may still use.
        if (theClose) {
            closeNonRecursively();
        }

        return copy;
    }

    /**
     * Closes the arguments as well as the current hashtable if any.
     */
    @Override
    public void close() throws OperatorException {
        closeInternally(super::close);
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        closeInternally(super::closeNonRecursively);
    }

    private void closeInternally(final AutoCloseable closable) throws OperatorException {
        // The hashtable is closed along with the parent's resources; it may be null between
        // partitions.
        AutoCloser.close(closable, mHashtable);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        Solution aResult = null;

        // State steps repeat until CROSS produces a joined solution; DONE returns end of data
        // directly.
        do {
            switch (mState) {
                case NEXT_PARTITION:
                    nextPartition();
                    break;
                case CROSS:
                    aResult = nextCross();
                    break;
                case MOVE:
                    move();
                    break;
                case DONE:
                default:
                    return endOfData();
            }
        }
        while (aResult == null);

        return aResult;
    }

    private Solution nextCross() {

        Solution aJoined;
        do {
            // Once the current left solution's matches are used up, their iterator is closed and
            // the left scan resumes.
            if (!mTableSolutions.hasNext()) {
                AutoCloser.close(mTableSolutions);
                mLeftHead = null;
                mState = GraceHashJoin.State.MOVE;
                return null;
            }

            final Solution aEntry = mTableSolutions.next();
            // Entries that do not join return null and are skipped.
            aJoined = join(mLeftHead, aEntry);
        }
        while (aJoined == null);

        return aJoined;
    }

    private void nextPartition() throws OperatorException {
        // Each partition gets its own memory tracker registered with the context, with a canceller
        // attached.
        OperationTracker tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));

        final SolutionTable.SolutionTableBuilder aTableBuilder = mTableBuilderFactory.get(tracker);

        while (mRight.hasNext()) {
            final Solution aNext = mRight.next();
            // Each right solution is copied before storing, so the table entry does not depend on
            // the object returned by the right side.
            aTableBuilder.add(aNext.copy());

            // The partition stops at the threshold, and the rest of the right side waits for the
            // next partition.
            if (aTableBuilder.size() >= mTableSizeThreshold) {
                break;
            }
        }

        // An empty partition means the right side is exhausted, so the join is done.
        if (aTableBuilder.size() > 0) {
            mHashtable = aTableBuilder.build();
            mState = GraceHashJoin.State.MOVE;
            LOGGER.debug("Hashtable: {} solutions", aTableBuilder.size());
        }
        else {
            mState = GraceHashJoin.State.DONE;
            mHashtable = null;
        }
    }

    private void move() throws OperatorException {
        while (mLeft.hasNext()) {
            mLeftHead = mLeft.next();
            // Each left solution is probed; left solutions without a match are skipped.
            mTableSolutions = mHashtable.lookup(mLeftHead);

            if (mTableSolutions.hasNext()) {
                mState = GraceHashJoin.State.CROSS;
                return;
            }
        }

        // The left side is scanned once per partition. With the default threshold, 5,000,000 right
        // solutions mean three full left scans.
        resetLeft();
        mState = GraceHashJoin.State.NEXT_PARTITION;

        if (mHashtable != null) {
            mHashtable.close();
            mHashtable = null;
        }
    }

    /**
     * Resets the state, rewinds the left argument and closes the current hashtable if any.
     */
    @Override
    protected void performReset() {
        super.performReset();

        // After a reset, evaluation starts again by loading a partition.
        mState = GraceHashJoin.State.NEXT_PARTITION;
        resetLeft();

        if (mHashtable != null) {
            mHashtable.close();
        }
    }

    private void resetLeft() {
        mLeftHead = null;
        mLeft.reset();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * NEXT_PARTITION loads the next partition of the right argument into a hashtable; when the right argument is exhausted the join is
     * DONE. MOVE scans the left argument and probes the hashtable; on a match it goes to CROSS, and when the left argument is exhausted it
     * is reset and the next partition is loaded. CROSS joins the current left solution with each matching table entry and then returns to
     * MOVE.
     */
    enum State {
        NEXT_PARTITION, MOVE, CROSS, DONE
    }
}
