/*
 * Joins a left operator with a hash table built from the right operator, stepping through a small
 * state machine in computeNext. On the first step the right side is drained into a SolutionTable,
 * unless a prebuilt table was supplied. Each left solution is then looked up, each matching entry
 * that joins is emitted, and in an outer join a left solution that produced no joined output is
 * emitted alone. Skipping advances only the left side and keeps the table. When plan nodes are
 * given, left and right cardinalities are reported to the execution context's cardinality
 * notifier, and closing releases the lookup iterator and the table.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.timer.Timer;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.CardinalityFeedbackOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

public class HashJoinOp extends AbstractLookupJoinOp implements CardinalityFeedbackOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(HashJoinOp.class);

    protected final PlanNode mLeftNode;
    protected final PlanNode mRightNode;

    /**
     * INIT means the table is not yet prepared, MOVE fetches and looks up the next left solution,
     * CROSS walks the matches of the current left solution, OUTER may emit that solution unjoined,
     * and DONE ends the output.
     */
    enum HashState {
        INIT,
        MOVE,
        CROSS,
        OUTER,
        DONE
    }

    HashState mState = HashState.INIT;

    SolutionTable mHashtable = null;

    /**
     * Records whether the current left head has produced at least one joined solution, which
     * decides whether OUTER emits it.
     */
    private boolean mLeftJoined = false;
    private CloseableIterator<Solution> mTableSolutions;
    private Solution mLeftHead = null;
    /**
     * A left plan node with irreducible cost above zero counts as a pipeline breaker, which
     * changes the order checked in _init.
     */
    private final boolean mIsLeftPipelineBreaker;
    protected long mLeftCardinality = 0;

    /**
     * Cleared after any skip, because the count no longer covers the whole left input.
     */
    private boolean mReportLeftCardinality = true;

    public HashJoinOp(ExecutionContext theExecutionContext,
                      Operator theLeft,
                      Operator theRight,
                      PlanNode theLeftNode,
                      PlanNode theRightNode,
                      boolean theOuter,
                      Expression theCondition,
                      int[] theCommonVars,
                      SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory)  {
        // Right-side variables come from the right plan node when one is given, otherwise from the
        // right operator.
        super(theExecutionContext, theLeft, theRight, theRightNode != null ? theRightNode.getAllVars() : theRight.getVars(), theOuter, theCondition, theCommonVars,
                theBuilderFactory);

        mLeftNode = theLeftNode;
        mRightNode = theRightNode;
        mIsLeftPipelineBreaker = theLeftNode != null && Costs.getIrreducibleCost(theLeftNode) > 0;
    }

    public HashJoinOp(ExecutionContext theExecutionContext,
                      Operator theLeft,
                      SolutionTable theTable,
                      PlanNode theLeftNode,
                      Set<Integer> theRightNodeVars,
                      boolean theOuter,
                      Expression theCondition,
                      int[] theCommonVars)  {
        // With a prebuilt table the right operator is an empty IteratorOp and the builder factory
        // makes empty tables; since mHashtable is already set, _init never builds one.
        super(theExecutionContext, theLeft, new IteratorOp(theExecutionContext, CloseableIterator.empty(), theRightNodeVars), theRightNodeVars, theOuter, theCondition, theCommonVars,
                SolutionTables.emptyTableBuilderFactory());
        mLeftNode = theLeftNode;
        mRightNode = null;
        mHashtable = theTable;
        mIsLeftPipelineBreaker = false;
    }

    public HashJoinOp(ExecutionContext theExecutionContext,
                      Operator theLeft,
                      Operator theRight,
                      boolean theOuter,
                      Expression theCondition,
                      int[] theCommonVars,
                      SolutionTable.SolutionTableBuilderFactory<?> theBuilderFactory)  {
        this(theExecutionContext, theLeft, theRight, null, null, theOuter, theCondition, theCommonVars, theBuilderFactory);
    }

    @Override
    public void close() throws OperatorException {
       closeInternal(() -> super.close());
    }

    @Override
    public final void closeNonRecursively() {
        closeInternal(() -> super.closeNonRecursively());
    }

    void closeInternal(AutoCloseable closeable) {
        // Releases the open lookup iterator and the hash table together with the superclass's
        // close action.
        AutoCloser.close(mTableSolutions, mHashtable, closeable);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        // For hash indexes [1, 2] in an outer join with no condition this gives "HashJoin(keys=[1,
        // 2] outer)".
        return "HashJoin(keys=" + Arrays.toString(mHashIndexes) + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
    }

    @Override
    protected final Solution computeNext() throws OperatorException {
        // once for each lookup miss
        Solution aResult = null;

        // Each state handler returns null to mean no output yet; the loop keeps stepping until a
        // solution appears or DONE returns endOfData. INIT always yields null, so the next pass
        // runs whatever state _init left behind.
        do {
            switch (mState) {
                case INIT:
                    _init(null, null);
                    break;

                case OUTER:
                    aResult = _nextOuter();
                    break;

                case CROSS:
                    aResult = _nextCross();
                    break;

                case MOVE:
                    aResult = _nextLeft();
                    break;

                case DONE:
                    return endOfData();

                default:
                    break;
            }

        }
        while (aResult == null);

        return aResult;
    }

    /**
     * The left head is emitted only if it joined nothing; either way it is dropped and the next
     * left solution is fetched.
     */
    private Solution _nextOuter() throws OperatorException {
        Solution aTmp = mLeftHead;
        mState = HashState.MOVE;
        mLeftHead = null;

        return !mLeftJoined ? aTmp : null;
    }

    protected Solution _nextCross() throws OperatorException {
        while (mTableSolutions.hasNext()) {
            checkCanceled();

            Solution aEntry = mTableSolutions.next();
            // A null from join means this table entry does not produce a joined solution for the
            // current left head, so the scan moves on.
            Solution aJoined = join(mLeftHead, aEntry);
            if (aJoined != null) {
                mLeftJoined = true;
                return aJoined;
            }
        }

        // Once the matches are used up, an inner join drops the left head, while an outer join
        // keeps it so OUTER can decide whether to emit it.
        mTableSolutions.close();
        if (!mIsOuter) {
            mLeftHead = null;
            mState = HashState.MOVE;
        }
        else {
            mState = HashState.OUTER;
        }

        return null;
    }

    protected Solution _nextLeft() throws OperatorException {
        for (;;) {
            // A non-null head here was just fetched or just reached by a skip and has not been
            // looked up yet.
            if (mLeftHead != null) {
                // check the hash table
                mTableSolutions = mHashtable.lookup(mLeftHead);

                if (mTableSolutions.hasNext()) {
                    mState = HashState.CROSS;
                    return null;
                }

                // no luck
                if (isOuter()) {
                    mState = HashState.OUTER;
                    return null;
                }
            }

            // get next.
            if (!hasLeft()) {
                // The left count is reported only when the left side has been fully read and no
                // skip has occurred.
                if (mLeftNode != null && mReportLeftCardinality) {
                    mExecutionContext.getCardinalityNotifier().notify(mLeftCardinality, mLeftNode);
                }

                return endOfHash();
            }

            mLeftHead = nextLeft();
            mLeftCardinality++;

            // Each new left head starts with no joined output.
            mLeftJoined = false;
        }
    }

    private Solution _init(Solution theSkipSol, Solution theBound) throws OperatorException {
        mLeftHead = null;
        mLeftJoined = false;
        mTableSolutions = null;

        // A skip target comes only from computeSkipTo; if the left side cannot reach it, the join
        // ends before any table is built.
        if (theSkipSol != null) {
            // skip... if the stream is empty, return end of data immediately
            if (!mLeft.skipTo(theSkipSol, theBound)) {
                return endOfHash();
            }
        }
        else if (shouldCheckLhsEmptyFirst() && !hasLeft()) {
            return endOfHash();
        }

        if (mHashtable == null) {
            buildHashTable(null);
        }

        mState = HashState.MOVE;

        // A table that cannot hold any entry means an inner join produces nothing, while an outer
        // join still has to emit every left solution.
        if (!mHashtable.couldBeNonEmpty() && !isOuter()) {
            return endOfHash();
        }

        return null;
    }

    private Solution endOfHash() throws OperatorException {
        mState = HashState.DONE;
        return endOfData();
    }


    protected void buildHashTable(OperationTracker tracker) throws OperatorException {
        materializeHashTable(mRight, tracker);
    }

    protected void materializeHashTable(Operator rightOp, OperationTracker tracker) {
        Timer hashTimer = null;
        if (LOGGER.isDebugEnabled()) {
            hashTimer = new Timer();
            hashTimer.start();
        }
        // Without a caller-supplied tracker, a memory tracker registered for this operator is used
        // and hooked to cancellation.
        if (tracker == null) {
            tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
        }
        long aCardinality;
        // The builder is closed by try-with-resources once the table is built, even if adding
        // fails.
        try (SolutionTable.SolutionTableBuilder aBuilder = mTableBuilderFactory.get(tracker)) {
            aCardinality = addAll(rightOp, aBuilder);

            mHashtable = aBuilder.build();
        }

        if (LOGGER.isDebugEnabled()) {
            hashTimer.stop();
            LOGGER.debug("{} solutions added to hashtable in {} ms", mHashtable.size(), hashTimer.getTotal());
        }

        // The right cardinality is the number of solutions added, taken from addAll.
        if (mRightNode != null) {
            mExecutionContext.getCardinalityNotifier().notify(aCardinality, mRightNode);
        }
    }

    private long addAll(Operator rightOp, SolutionSequence.Builder theBuilder) {
        // With a right plan node and listeners present, the count comes from
        // SolutionSequences.addAll; otherwise the right side is drained directly and the builder's
        // size is used as the count.
        if (mRightNode != null && mExecutionContext.getCardinalityNotifier().hasListeners()) {
            return SolutionSequences.addAll(theBuilder, rightOp);
        }

        rightOp.forEachRemaining(theBuilder::add);

        return theBuilder.size();
    }

    @Override
    public Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
        Preconditions.checkNotNull(theSoln, "Skip target cannot be null");
        // Before the first step, _init skips the left side to the target itself, and then the head
        // at that position is fetched.
        if (mState == HashState.INIT) {
            _init(theSoln, theBound);
            if (mState == HashState.DONE) {
                return endOfData();
            }

            mLeftHead = nextLeft();
        } else if (mState == HashState.CROSS) {
            // the target is not past the current left head
            if (mComparator.compare(theSoln, mLeftHead) <= 0) {
                return computeNext();
            } else {
                // The open lookup iterator is closed before moving the left side past the current
                // head.
                mTableSolutions.close();

                mLeftHead = skipLeft(theSoln, theBound);
            }
        } else {
            mLeftHead = skipLeft(theSoln, theBound);
        }

        // After a skip the head, which may be null if nothing remains, is looked up fresh in MOVE,
        // and the left cardinality is no longer reported.
        mReportLeftCardinality = false;
        mLeftJoined = false;
        mState = HashState.MOVE;

        return computeNext();
    }

    protected boolean hasLeft() {
        return mLeft.hasNext();
    }

    protected Solution nextLeft() {
        return mLeft.next();
    }

    protected Solution skipLeft(Solution target, Solution bound) {
        // Returns null when the left side cannot reach the target, which _nextLeft then handles
        // through hasLeft.
        return mLeft.skipTo(target, bound) ? mLeft.next() : null;
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();

        // Returns to INIT so the next step runs _init again, and restores cardinality counting and
        // reporting.
        mState = HashState.INIT;
        mLeftCardinality = 0;
        mReportLeftCardinality = true;
    }

    @Override
    public JoinOp copyForArguments(Operator theLeft,
                                   Operator theRight,
                                   Expression theCondition,
                                   boolean theClose) {


        // The hash indexes must stay variables common to both new arguments, or lookups would not
        // match.
        assert IntStream.of(mHashIndexes).allMatch(v -> Sets.intersection(theLeft.getVars(), theRight.getVars()).contains(v));

        HashJoinOp aOp = new HashJoinOp(mExecutionContext, theLeft, theRight, mIsOuter, theCondition, mHashIndexes, mTableBuilderFactory);

        // May hand the existing table to the copy and close this operator, depending on the right
        // operator and the close flag.
        closeTableIfNecessary(aOp, theRight, theClose);

        aOp.mMemMetricsCollector = mMemMetricsCollector;
        return aOp;
    }

    void closeTableIfNecessary(HashJoinOp copy, Operator right, boolean close) {
        // Only when the copy keeps the same right operator can it reuse the already built table
        // instead of draining the right side again.
        if (right == mRight) {
            copy.mHashtable = mHashtable;

            if (close) {
                // This operator's table is swapped for an empty one, so closing this operator does
                // not close the table the copy now uses.
                mHashtable = SolutionTables.empty();
            }
        }

        if (close) {
            closeNonRecursively();
        }
    }

    @VisibleForTesting
    SolutionTable getSolutionTable() {
        return mHashtable;
    }

    /**
     * Return {@code true} if {@link #hasLeft()} should be checked before processing the right-hand side of the join.
     *
     * @return true if {@code hasLeft}() should be checked before processing the right-hand side of the join.
     */
    protected boolean shouldCheckLhsEmptyFirst() {
        // A pipeline-breaking left side is not checked for emptiness before the table is built.
        return !mIsLeftPipelineBreaker;
    }
}
