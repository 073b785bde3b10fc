package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Arrays;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

import static shadow.com.google.common.google.common.base.Preconditions.checkArgument;
import static shadow.com.google.common.google.common.base.Preconditions.checkState;

/**
 * Implementation of a merge join that operates on solution batches sorted by the join key.
 *
 */
public final class MergeJoinBatchOp extends AbstractBatchOperator implements BinaryBatchOp {

    private final BatchOperator mLHS;
    private final BufferedInput mRHS;

    private final int mJoinKey;
    private final Set<Integer> mAllVars;
    private final int[] mLeftVars;
    private final int[] mRightVars;
    private final int[] mMultiJoinVars;

    private State mState = State.Init;
    private boolean mLazyReset = false;

    private SolutionBatch mLHSBatch = null;

    private static final class JoinGroup {
        /**
         * Current join value, from either side.
         */
        long joinValue;

        /**
         * Start of the matching rows in the current LHS batch
         */
        short lhsStart;
        /**
         * Length of the matching rows in the current LHS batch
         */
        short lhsLength;
        /**
         * Start of the matching rows in the current RHS batch
         */
        int rhsStart;
        /**
         * Length of the matching rows in the current RHS batches
         */
        int rhsLength;

        /**
         * Marker if the entire LHS matching group has been buffered.
         */
        boolean lhsFinished;
        /**
         * Marker if the entire RHS matching group has been buffered.
         */
        boolean rhsFinished;

        JoinGroup(long id, short lhsStart, short lhsLen, short rhsStart, short rhsLen, boolean lhsFin, boolean rhsFin) {
            this.joinValue = id;
            this.lhsStart = lhsStart;
            this.lhsLength = lhsLen;
            this.rhsStart = rhsStart;
            this.rhsLength = rhsLen;
            this.lhsFinished = lhsFin;
            this.rhsFinished = rhsFin;
            assert id != 0 : "match value must be valid";
            assert lhsLen > 0 && rhsLength > 0 : "length must be valid";
        }

    }

    private static final class GroupList {
        private JoinGroup[] groups;
        private int size = 0;

        GroupList() {
            this.groups = new JoinGroup[8];
        }

        void add(long id, short lhsStart, short lhsLen, short rhsStart, short rhsLen, boolean lhsFin, boolean rhsFin) {
            if (size == groups.length) {
                // Capacity starts at 8 and doubles whenever it is full.
                groups = Arrays.copyOf(groups, size * 2);
            }

            // Group objects are reused across clear calls; existing ones are overwritten in place
            // instead of being reallocated.
            JoinGroup g = groups[size];
            if (g == null) {
                groups[size] = g = new JoinGroup(id, lhsStart, lhsLen, rhsStart, rhsLen, lhsFin, rhsFin);
            }
            else {
                g.joinValue = id;
                g.lhsStart = lhsStart;
                g.lhsLength = lhsLen;
                g.rhsStart = rhsStart;
                g.rhsLength = rhsLen;
                g.lhsFinished = lhsFin;
                g.rhsFinished = rhsFin;
            }
            size++;
        }
        void clear() {
            size = 0;
        }
        boolean isEmpty() {
            return size == 0;
        }
        JoinGroup get(int i) {
            return groups[i];
        }
        int size() {
            return size;
        }
    }
    private final GroupList mGroups = new GroupList();

    /**
     * Internal to track the skip which is the correct lower bound when a next moves from one batch to the next.
     */
    private static final long MIN_SORT_VALUE = Long.MIN_VALUE;
    private long mProbeLeftLast = MIN_SORT_VALUE;
    private long mProbeRightLast = MIN_SORT_VALUE;
    private long mCrossProductJoinLast = MIN_SORT_VALUE;

    enum State {
        Init,
        Probe,
        CrossProduct,
        Move,
        Done
    }

    private SolutionBatch mOutputBatch;
    private short mOutputIdx = 0;
    private final BatchSizeLimiter mLimiter = new BatchSizeLimiter();

    private int mGroupIdx = 0;
    private int mLoopVar1 = 0;
    private int mLoopVar2 = 0;

    private final boolean mOuter;

    private final Expression mCondition;

    private static Set<Integer> union(Set<Integer> lhs, Set<Integer> rhs) {
        // LHS variables come first in the resulting set's iteration order.
        final ImmutableSet.Builder<Integer> builder = ImmutableSet.builderWithExpectedSize(lhs.size() + rhs.size());
        builder.addAll(lhs);
        builder.addAll(rhs);
        return builder.build();
    }

    public MergeJoinBatchOp(BatchOpContext context, int joinKey, BatchOperator lhs, BatchOperator rhs) {
        this(context, lhs, rhs, false, null);

        // Both inputs must be sorted on exactly the given join key.
        checkState(lhs.getSortType().getSingleSortKey() == joinKey);
        checkState(rhs.getSortType().getSingleSortKey() == joinKey);
    }

    public MergeJoinBatchOp(BatchOpContext context, BatchOperator lhs, BatchOperator rhs, boolean theOuter, Expression theCondition) {
        super(context);

        checkArgument(!lhs.getVars().isEmpty() && !rhs.getVars().isEmpty());

        // Merging requires both inputs to be sorted on the same single key.
        checkState(lhs.getSortType().getSingleSortKey() == rhs.getSortType().getSingleSortKey());

        // outer joins and join conditions are not supported
        checkState(!theOuter && theCondition == null);
        mOuter = theOuter;
        mCondition = theCondition;

        final int joinKey = lhs.getSortType().getSingleSortKey();

        Set<Integer> lhsVars = lhs.getVars();
        Set<Integer> rhsVars = rhs.getVars();

        final Set<Integer> joinVars = Sets.intersection(lhsVars, rhsVars);

        lhsVars = Sets.difference(lhsVars, rhsVars);
        rhsVars = Sets.difference(rhsVars, lhsVars);

        // A merge join without a shared variable would be a cross product, which is rejected.
        checkState(!joinVars.isEmpty(), "There needs to be at least one common variable");
        checkState(rhsVars.contains(joinKey));

        this.mLHS = lhs;
        this.mRHS = new BufferedInput(context, rhs, this::addCanceller);

        this.mJoinKey = joinKey;

        this.mAllVars = union(lhsVars, rhsVars);

        this.mLeftVars = SolutionBatchUtils.toVariableArray(lhsVars);

        this.mRightVars = SolutionBatchUtils.toVariableArray(rhsVars);

        // Sized one less than the common variables because the join key is excluded. This assumes
        // the join key is itself a common variable.
        this.mMultiJoinVars = new int[joinVars.size() - 1];
        int i = 0;
        for (int joinVar : joinVars) {
            if (joinVar != mJoinKey) {
                mMultiJoinVars[i++] = joinVar;
            }
        }
        // Sorted so the filter pass visits the extra join variables in ascending order.
        Arrays.sort(mMultiJoinVars);
    }

    @Override
    public BatchOperator copyForArguments(BatchOperator left, BatchOperator right) {
        return new MergeJoinBatchOp(mContext, left, right, mOuter, mCondition);
    }

    @Override
    public void closeNonRecursively() {
        // Releases this operator's own buffers only; the LHS operator is left open.
        mContext.releaseBatch(mLHSBatch);
        mLHSBatch = null;
        mRHS.closeNonRecursively();
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator getLeft() {
        return mLHS;
    }

    @Override
    public BatchOperator getRight() {
        return mRHS.getOperator();
    }

    @Override
    public SolutionBatch next() {
        _mayNeedReset();

        final short outputLimit = mLimiter.recordNext(mContext.batchSize());

        while (true) {
            switch (mState) {
                case Done:
                    // Done also flushes a partially filled output batch, or returns null if none
                    // was filled.
                    releaseInputBatches();
                    return _returnOutputBatch();
                case Init:
                    _init();
                    break;
                case Move:
                    assert mGroups.isEmpty() : "There should not be any groups left here.";
                    _moveInputs();
                    _transitionIfAvailableData(State.Probe);
                    break;
                case Probe:
                    // probes input and transitions output state
                    mGroups.clear();
                    mLoopVar1 = mLoopVar2 = mGroupIdx = 0;
                    _probeInput();
                    if (mGroups.isEmpty()) {
                        // no match found
                        _transitionIfAvailableData(State.Move);
                    }
                    else {
                        mState = State.CrossProduct;
                    }
                    break;
                case CrossProduct:
                    assert !mGroups.isEmpty();
                    _produceCrossProducts(outputLimit);
                    _finalizeCrossProductOrContinue();
                    assert mOutputBatch != null : "Should have been set";
                    assert mOutputIdx <= outputLimit : "Do not produce more rows than required";
                    // Output is returned only when full. A null return means every row was
                    // filtered out, so the loop continues.
                    if (mOutputIdx >= outputLimit) {
                        final SolutionBatch ret = _returnOutputBatch();
                        if (ret != null) {
                            return ret;
                        }
                    }
                    break;
                default:
            }
        }
    }

    private void releaseInputBatches() {
        // stop depending on input
        mContext.releaseBatch(mLHSBatch);
        mLHSBatch = null;

        mRHS.clear();
    }

    private SolutionBatch _returnOutputBatch() {
        if (mOutputBatch == null || mOutputIdx == 0) {
            mContext.releaseBatch(mOutputBatch); // release potentially allocated batch
            return null;
        }

        final SolutionBatch out = mOutputBatch;
        mOutputBatch = null;

        // Rows whose selection entry was set to -1 by _filterMatchingRows are removed. If nothing
        // survives, null is returned and next keeps producing.
        if (mMultiJoinVars.length > 0) {
            // simple case remove rows that did not match
            mOutputIdx = SolutionBatchUtils.compactSelection(out, mOutputIdx);
            if (mOutputIdx == 0) {
                // all rows got removed
                mContext.releaseBatch(out);
                return null;
            }
        }
        // set the selection after filtering
        out.select((short) 0, mOutputIdx);
        // Remembers the join value of the last emitted row, for example 42 when the batch ends at
        // 42. skip compares it against skipTo to decide whether a pending reset can be dropped.
        mCrossProductJoinLast = out.get(mJoinKey, mOutputIdx - 1);
        return out;
    }

    private void _finalizeCrossProductOrContinue() {
        if (mGroupIdx < mGroups.size()) {
            // output batch is full, continue on the next call
            return;
        }
        final JoinGroup last = mGroups.get(mGroups.size() - 1);
        assert last.rhsFinished : "rhs needs to be fully buffered";
        if (last.lhsFinished) {
            final State next = _trimFullyProducedRows(false);
            _transitionIfAvailableData(next);
        }
        else {
            // The last group may continue in the next LHS batch. That batch replaces the current
            // one, so every earlier group must already be fully written, which holds here since
            // mGroupIdx reached the end.
            if (!_continueBufferingLeft(last)) {
                // no further lhs rows for this group
                final State next = _trimFullyProducedRows(false);
                _transitionIfAvailableData(next);
            }
            // need to continue on last to properly process more data
            mGroupIdx = mGroups.size() - 1;
        }
    }

    private void _init() {
        assert mLHSBatch == null;
        assert mRHS.isEmpty();
        mLazyReset = false;

        mLHSBatch = mLHS.next();
        if (mLHSBatch != null) {
            // set the last for the probe phase
            mProbeLeftLast = mLHSBatch.get(mJoinKey, 0);
            // The RHS starts at the first LHS join value, so RHS rows below it are never buffered.
            if (mRHS.skipTo(mJoinKey, mProbeLeftLast)) {
                mRHS.fetchNext();
            }
        }
        _transitionIfAvailableData(State.Probe);
    }

    private void _skipInit(long skipTo) {
        // If the LHS has nothing at or above skipTo, no join result can follow.
        if (mLHS.skip(mJoinKey, skipTo)) {
            _init();
        }
        else {
            mState = State.Done;
        }
    }

    /**
     * Transitions into the given state if both inputs have data, otherwise into Done
     */
    private void _transitionIfAvailableData(State nextState) {
        if (mLHSBatch != null && !mRHS.isEmpty()) {
            // both inputs have data
            mState = nextState;
        }
        else {
            mState = State.Done;
        }
    }

    /**
     * Finds the groups of equal join values in the current LHS batch and the first buffered RHS batch
     */
    private void _probeInput() {
        Preconditions.checkNotNull(mLHSBatch, "LHS input batch cannot be null");

        final long[] lhsJoinColumn = mLHSBatch.getROColumn(mJoinKey);
        final short[] lhsSelVector = mLHSBatch.getROSelection();
        final short lhsLength = mLHSBatch.size();
        final boolean lhsUseSelect = mLHSBatch.isSelectionMutated();

        final long[] rhsJoinColumn = mRHS.first().getROColumn(mJoinKey);
        final short[] rhsSelVector = mRHS.first().getROSelection();
        final short rhsLength = mRHS.first().size();
        final boolean rhsUseSelect = mRHS.first().isSelectionMutated();

        short lIdx = 0;
        short rIdx = 0;

        long lhsVal = -1;
        long rhsVal = -1;

        // group current input values
        while (lIdx < lhsLength && rIdx < rhsLength) {

            // consume the left side
            _advance_left:
            for (; lIdx < lhsLength; lIdx++) {
                lhsVal = lhsUseSelect ? lhsJoinColumn[lhsSelVector[lIdx]] : lhsJoinColumn[lIdx];

                // iterate until lhs and rhs are at the same value try to move right side forward
                for (; rIdx < rhsLength; rIdx++) {
                    rhsVal = rhsUseSelect ? rhsJoinColumn[rhsSelVector[rIdx]] : rhsJoinColumn[rIdx];

                    if (lhsVal == rhsVal) {
                        break _advance_left;
                    }
                    if (lhsVal < rhsVal) {
                        // stop while back on outter loop on lhs
                        break;
                    }
                }
                if (rIdx >= rhsLength) {
                    // right side exhausted
                    break;
                }
            }
            // got a match?
            if (lhsVal != rhsVal) {
                // at least one input was consumed (if present)
                break; // no -> so quit
            }
            // Probe positions never decrease because both inputs are sorted on the join key.
            assert mProbeLeftLast <= lhsVal : "Left input is not sorted correctly";
            assert mProbeRightLast <= rhsVal : "Right input is not sorted correctly";

            final short lhsStart = lIdx++;
            //advance until lhsVal changes to scan lhs sequentially
            for (; lIdx < lhsLength; lIdx++) {
                final long val = lhsUseSelect ? lhsJoinColumn[lhsSelVector[lIdx]] : lhsJoinColumn[lIdx];
                if (val != lhsVal) {
                    break;
                }
            }
            final short rhsStart = rIdx++;
            for (; rIdx < rhsLength; rIdx++) {
                final long val = rhsUseSelect ? rhsJoinColumn[rhsSelVector[rIdx]] : rhsJoinColumn[rIdx];
                if (val != rhsVal) {
                    break;
                }
            }
            final boolean foundLHSBorder = lIdx < lhsLength;
            final boolean foundRHSBorder = rIdx < rhsLength;
            mGroups.add(lhsVal, lhsStart, (short) (lIdx - lhsStart), rhsStart, (short) (rIdx - rhsStart), foundLHSBorder, foundRHSBorder);

            // no more probing batch exahusted -> continue with remaining input on next next call
            if (!foundLHSBorder || !foundRHSBorder) {
                break;
            }
        }

        // These record how far each side was scanned; _moveInputs advances whichever side stopped
        // lower. For LHS [1,3,3,5] and RHS [3,3,4,7], the group for 3 is found and probing ends
        // with 5 and 7.
        mProbeLeftLast = lhsVal;
        mProbeRightLast = rhsVal;
    }


    /**
     * Writes the cross products of the matching groups into the output batch
     */
    private void _produceCrossProducts(short outputLimit) {

        if (mOutputBatch == null) {
            mOutputBatch = mContext.acquireBatch(mAllVars);
            mOutputIdx = 0;
        }
        final int groupIdx = mGroupIdx;
        final int loopVar1 = mLoopVar1;
        final int loopVar2 = mLoopVar2;

        // handle main columns first and then handle filter columns
        short rhsOutRows = _produceRHSColumns(outputLimit);
        short lhsOutRows = _produceLHSColumns(outputLimit, groupIdx, loopVar1, loopVar2);

        // Extra join variables are checked after both sides are written, since the comparison
        // reads the RHS values already in the output.
        if (mMultiJoinVars.length > 0) {
            short filterRows = _filterMatchingRows(outputLimit, groupIdx, loopVar1, loopVar2);
            assert rhsOutRows == filterRows;
        }
        if (mLeftVars.length > 0) {
            assert rhsOutRows == lhsOutRows : "Output number needs to match";
        }
        else {
            // Without left-only columns, the left pass writes nothing and returns the unchanged
            // index.
            assert lhsOutRows == mOutputIdx;
        }
        // The RHS row count is authoritative for the output size.
        mOutputIdx = rhsOutRows;
    }

    /**
     * Produce right side columns with factor lhs and rhs
     */
    private short _produceRHSColumns(short outputLimit) {
        short out_idx = mOutputIdx;
        for (int colIdx = 0; colIdx < mRightVars.length; colIdx++) {
            final int rhsVar = mRightVars[colIdx];
            final boolean lastCol = colIdx == mRightVars.length - 1;

            final long[] out_column = mOutputBatch.getRWColumn( rhsVar);
            final int outCapacity = Math.min(out_column.length, outputLimit);

            // Every column restarts from the same saved cursor. The cursor fields change only
            // after the last column, or once all groups are written, so all RHS columns cover
            // identical rows.
            out_idx = mOutputIdx;
            int numRepeats = mLoopVar1;
            int startIdx = mLoopVar2;

            _copy_outer:
            for (int groupIdx = mGroupIdx; groupIdx < mGroups.size(); groupIdx++) {
                final JoinGroup group = mGroups.get(groupIdx);
                if (!group.rhsFinished) {
                    _finishBufferingRight(group);
                }
                assert group.rhsFinished;
                // Output layout per group: every LHS row is paired with the whole RHS run. For
                // lhsLength 2 and rhsLength 3 this gives 6 rows; RHS columns read x y z x y z and
                // LHS columns a a a b b b.
                for (int j = numRepeats; j < group.lhsLength; j++) {
                    final int rhsStartIdx = group.rhsStart + startIdx;
                    int numCopyLeft = group.rhsLength - startIdx;
                    int toCopy = numCopyLeft;
                    if (toCopy + out_idx > outCapacity) {
                        toCopy = outCapacity - out_idx;
                    }
                    // The output join key column is filled here from the group value rather than
                    // copied. This is why the constructor requires the RHS variables to contain
                    // the join key.
                    if (rhsVar == mJoinKey) {
                        final long val = group.joinValue;
                        for (int k = out_idx; k < out_idx + toCopy; k++) {
                            out_column[k] = val;
                        }
                    }
                    else {
                        mRHS.copy(rhsVar, rhsStartIdx, out_column, out_idx, toCopy);
                    }
                    out_idx += (short) toCopy;
                    if (toCopy == numCopyLeft) {
                        startIdx = 0;
                        continue;
                    }
                    // outCapacity reached -- need to break here
                    if (lastCol) {
                        mGroupIdx = groupIdx;
                        mLoopVar1 = j;
                        mLoopVar2 = startIdx + toCopy;
                        return out_idx; // return values to continue on next call
                    }
                    break _copy_outer;
                }
                numRepeats = 0;
            }
        }
        // All groups are fully written, so the cursor moves past the last group.
        mGroupIdx = mGroups.size();
        mLoopVar1 = mLoopVar2 = 0;
        return out_idx;
    }

    /**
     * Produce left side columns with factor counts
     */
    private short _produceLHSColumns(short outputLimit, int lastGroupIdx, int lastLoopVar1, int lastLoopVar2) {

        short out_idx = mOutputIdx;
        final short[] sel_vec = mLHSBatch.getROSelection();
        final boolean use_sel = mLHSBatch.isSelectionMutated();
        final int outCapacity = Math.min(sel_vec.length, outputLimit);

        for (int colIdx = 0; colIdx < mLeftVars.length; colIdx++) {
            final int lhsVar = mLeftVars[colIdx];
            final boolean lastCol = colIdx == mLeftVars.length - 1;

            final long[] lhs_column = mLHSBatch.getROColumn(lhsVar);
            final long[] out_column = mOutputBatch.getRWColumn(lhsVar);

            out_idx = mOutputIdx;
            int startIdx = lastLoopVar1;
            int numRepeats = lastLoopVar2;
            _factor_outer:
            for (int groupIdx = lastGroupIdx; groupIdx < mGroups.size(); groupIdx++) {
                final JoinGroup group = mGroups.get(groupIdx);

                if (!group.rhsFinished) {
                    // only matters if there are no RHS Columns
                    assert mRightVars.length == 0 : "should not happen unless there are no RHS columns";
                    assert colIdx == 0;
                    _finishBufferingRight(group);
                }

                // basic join no scalar operation
                for (int i = group.lhsStart + startIdx; i < group.lhsStart + group.lhsLength; i++) {
                    final int repeatsLeft = group.rhsLength - numRepeats;
                    int toAppend = repeatsLeft;
                    if (toAppend + out_idx > outCapacity) {
                        toAppend = outCapacity - out_idx;
                    }
                    final long lhsValue = use_sel ? lhs_column[sel_vec[i]] : lhs_column[i];
                    final int endIdx = out_idx + toAppend;

                    for (int j = out_idx; j < endIdx; j++) {
                        out_column[j] = lhsValue;
                    }

                    out_idx = (short) endIdx;
                    if (toAppend == repeatsLeft) {
                        numRepeats = 0;
                        continue;
                    }
                    // outCapacity reached
                    if (lastCol) {
                        return out_idx;
                    }
                    break _factor_outer; // -> out capacity reached break and do write next column.
                }
                startIdx = 0;
            }
        }
        return out_idx;
    }
    /**
     * Filters out output rows that do not satisfy the join predicate on the additional join variables:
     * rows whose values differ between both sides are deselected.
     */
    private short _filterMatchingRows(short outputLimit, int lastGroupIdx, int lastLoopVar1, int lastLoopVar2) {

        assert mMultiJoinVars.length > 0 : "Should only be called if strictly necessary";

        short out_idx = mOutputIdx;

        final short[] out_sel = mOutputBatch.getRWSelection();
        final short[] sel_vec = mLHSBatch.getROSelection();
        final int outCapacity = Math.min(out_sel.length, outputLimit);

        for (int colIdx = 0; colIdx < mMultiJoinVars.length; colIdx++) {
            final int lhsVar = mMultiJoinVars[colIdx];
            final boolean lastCol = colIdx == mMultiJoinVars.length - 1;

            // A common variable without a column in this LHS batch is not compared, so its output
            // value is whatever the RHS pass wrote.
            if (!mLHSBatch.hasColumn(lhsVar)) {
                continue;
            }

            final long[] lhs_column = mLHSBatch.getROColumn(lhsVar);
            final long[] out_column = mOutputBatch.getRWColumn(lhsVar);
            assert out_sel.length == out_column.length;

            out_idx = mOutputIdx;
            int startIdx = lastLoopVar1;
            int numRepeats = lastLoopVar2;
            _scan_outer:
            for (int groupIdx = lastGroupIdx; groupIdx < mGroups.size(); groupIdx++) {
                final JoinGroup group = mGroups.get(groupIdx);
                assert group.rhsFinished : "Cannot have unfinished join groups";
                for (int i = group.lhsStart + startIdx; i < group.lhsStart + group.lhsLength; i++) {
                    final int repeatsLeft = group.rhsLength - numRepeats;
                    int toAppend = repeatsLeft;
                    if (toAppend + out_idx > outCapacity) {
                        toAppend = outCapacity - out_idx;
                    }
                    final long lhsValue = lhs_column[sel_vec[i]];
                    final int endIdx = out_idx + toAppend;

                    // A 0 on the LHS never rejects a row. A 0 in the output takes the LHS value,
                    // and any other mismatch sets the selection entry to -1 so _returnOutputBatch
                    // compacts the row away. For example, LHS 7 with RHS 0 keeps the row as 7,
                    // while LHS 7 with RHS 9 drops it.
                    if (lhsValue != 0) {
                        for (int k = out_idx; k < endIdx; k++) {
                            if (out_column[k] == 0) {
                                out_column[k] = lhsValue;
                            }
                            else if (out_column[k] != lhsValue) {
                                out_sel[k] = -1;
                            }
                        }
                    }
                    out_idx = (short) endIdx;
                    if (toAppend == repeatsLeft) {
                        numRepeats = 0;
                        continue;
                    }
                    // outCapacity reached
                    if (lastCol) {
                        return out_idx;
                    }
                    break _scan_outer; // -> out capacity reached break and do write next column.
                }
                startIdx = 0;
            }
        }
        return out_idx;
    }

    /**
     * Continue buffering LHS matching group found in the probe phase
     */
    private boolean _continueBufferingLeft(JoinGroup match) {
        checkArgument(!match.lhsFinished);
        Preconditions.checkNotNull(mLHSBatch, "LHS input batch cannot be null");

        mContext.releaseBatch(mLHSBatch);
        mLHSBatch = mLHS.next();
        if (mLHSBatch == null) {
            match.lhsFinished = true;
            return false;
        }
        // seekTo with joinValue + 1 yields the number of leading rows still equal to the group's
        // value. For a new batch [4,4,6] and value 4, len is 2 and the group is finished; for
        // [4,4,4], len is 3 and another batch is needed.
        final short len = mLHSBatch.seekTo(mJoinKey, (short) 0, match.joinValue + 1);
        assert len <= mLHSBatch.size();
        match.lhsStart = 0;
        match.lhsLength = len;

        match.lhsFinished = len < mLHSBatch.size();
        // A length of 0 means the new batch starts past the value, so the group ends without
        // further LHS rows.
        return len != 0;
    }

    /**
     * Buffer RHS until the RHS is exhausted or a batch contains a larger join value
     */
    private void _finishBufferingRight(JoinGroup range) {
        Preconditions.checkNotNull(mRHS.first(), "RHS must have a buffered batch");

        // Marked finished up front because both exits, end of input and a larger value, complete
        // the run.
        range.rhsFinished = true;

        while (true) {
            final SolutionBatch batch = mRHS.fetchNext();
            if (batch == null) {
                // end of input
                return;
            }
            // Appended batches extend the same run, so rhsStart and rhsLength index across all
            // buffered RHS batches.
            final short len = batch.seekTo(mJoinKey, (short) 0, range.joinValue + 1);
            assert len <= batch.size();

            range.rhsLength += len;
            if (len < batch.size()) {
                // found first element with larger id -- stop appending rhsBatches
                return;
            }
        }
    }

    /**
     * Called in next once all RHS batches have been fully buffered and either all LHS batch processed or the LHS
     * was fully buffered to process all join results.
     *
     * @return the next state
     */
    private State _trimFullyProducedRows(boolean afterSkip) {
        assert (afterSkip && mState == State.Probe) || mState == State.CrossProduct;

        if (mGroups.isEmpty() && afterSkip) {
            // only skip case where state was already trimmed and did not add new data.
            return State.Move;
        }
        if (mGroups.isEmpty()) {
            throw new IllegalStateException("Groups should not be empty");
        }

        final JoinGroup group = mGroups.get(mGroups.size() - 1);

        assert (group.lhsFinished && group.rhsFinished) || afterSkip : "Should not remove buffered rows yet";

        final short lhsEnd = (short) (group.lhsStart + group.lhsLength);
        final int rhsLast = group.rhsStart + group.rhsLength;

        mGroups.clear();

        State nextState = State.Probe;
        final int rhsTotalLen = mRHS.bufferedLength();

        // there are new rows to process trim & stay in state
        if (rhsLast < rhsTotalLen) {
            final short rhsRemain = (short) (rhsTotalLen - rhsLast);
            assert rhsRemain <= mContext.batchSize() : "Remaining size must fit into the last batch";
            mRHS.selectRemaining(rhsRemain);
        }
        // all RHS rows have been processed? -> mark for move in next iteration goto lhs check
        else {
            assert rhsTotalLen == rhsLast;
            if (!afterSkip) {
                // bc probe goes to cross product only with skip do we need to keep the current loaded rhs batch
                mRHS.clear();
            }
            nextState = State.Move;
        }
        if (mLHSBatch != null) {
            // there are new rows to process to trim & stay in state
            if (lhsEnd < mLHSBatch.size()) {
                mLHSBatch.select(lhsEnd, (short) (mLHSBatch.size() - lhsEnd));
            }
            else {
                if (afterSkip) {
                    // in skip case previous move state is allowed
                    // skip does nothing -- > transition to move
                    nextState = State.Move;
                }
                else {
                    // A finished last group found its border inside the LHS batch, so rows must
                    // remain unless this follows a skip.
                    throw new IllegalStateException("LHS should not have been completely processed");
                }
            }
        }
        return nextState;
    }

    /**
     * Move inputs forward so that both input are on the current probe state
     */
    private void _moveInputs() {

        Preconditions.checkNotNull(mLHSBatch, "LHS input batch cannot be null");
        Preconditions.checkNotNull(mRHS.first(), "RHS must have a buffered batch");

        // The side with the smaller last probed value lies entirely below the other side's
        // position, so it is dropped and skipped forward to that value. In the example above, the
        // LHS is skipped to 7.
        if (mProbeLeftLast > mProbeRightLast) {
            assert mRHS.first().last(mJoinKey) < mProbeLeftLast : "All elements in right batch need to be smaller";
            mRHS.clear();
            if (mRHS.skipTo(mJoinKey, mProbeLeftLast)) {
                mRHS.fetchNext();
            }
        }
        else if (mProbeLeftLast < mProbeRightLast) {
            assert mLHSBatch.last(mJoinKey) < mProbeRightLast : "All elements in left batch need to be smaller";
            mContext.releaseBatch(mLHSBatch);
            mLHSBatch = null;
            if (mLHS.skip(mJoinKey, mProbeRightLast)) {
                mLHSBatch = mLHS.next();
            }
        }
        else {
            // Equal positions mean a match was left unprocessed, which only the Probe state
            // handles.
            throw new IllegalStateException("There are matching join keys in buffered rows. Should be in probe phase");
        }
    }

    /**
     * Move inputs on skip forward so that both input are on the current probe state of skip value
     */
    private void _moveInputsOnSkip(long skipTo) {
        assert mLHSBatch != null && !mRHS.isEmpty() : "Illegal transition into move";


        // Only when skipTo is beyond both probe positions can each side jump straight to it. A
        // side is dropped only if its whole current batch lies below skipTo.
        if (skipTo >= mProbeRightLast && skipTo >= mProbeLeftLast) {
            final long lastRHS = mRHS.first().last(mJoinKey);
            if (lastRHS < skipTo) {
                mRHS.clear();
                if (mRHS.skipTo(mJoinKey, skipTo)) {
                    mRHS.fetchNext();
                }
            }
            if (!mRHS.isEmpty()) {
                final long lastLHS = _skipLeft(skipTo);
                assert lastLHS < skipTo || lastRHS < skipTo : "Cycle in state machine detected";
            }
        }
        else {
            _moveInputs(); // just revert to probe skip
        }
    }

    private long _skipLeft(long skipTo) {
        final long lastLHS = mLHSBatch.last(mJoinKey);
        if (lastLHS < skipTo) {
            mContext.releaseBatch(mLHSBatch);
            mLHSBatch = null;
            if (mLHS.skip(mJoinKey, skipTo)) {
                mLHSBatch = mLHS.next();
            }
        }
        return lastLHS;
    }
    /**
     * {@inheritDoc}
     *
     * @param skipTo   the join value to skip to
     * @param variable the index of the variable being skipped
     */
    @Override
    public boolean skip(int variable, long skipTo) {
        checkArgument(variable == mJoinKey, "Skipping is only supported on join variable");
        // A pending reset is dropped when everything emitted so far lies below skipTo, so skipping
        // continues from the current position instead of restarting.
        if (mCrossProductJoinLast > MIN_SORT_VALUE && mCrossProductJoinLast < skipTo) {
            mLazyReset = false;
        }
        _mayNeedReset();

        mLimiter.recordSkip();

        // TODO: improve skip logic
        while (true) {
            switch (mState) {
                case Done:
                    releaseInputBatches();
                    return false;
                case Init:
                    _skipInit(skipTo);
                    break;
                case Move:
                    assert mGroups.isEmpty() : "There should not be any groups left here.";
                    _moveInputsOnSkip(skipTo);
                    _transitionIfAvailableData(State.Probe);
                    break;

                // two cases: state is either after probe or in output
                // 1) state is in cross products bc output batch is fully
                // can ignore since id is monotonic in input
                case CrossProduct: {
                    JoinGroup g = mGroups.get(mGroupIdx);

                    // The current group already reaches skipTo, so the loop cursors are kept and
                    // partial output of this group resumes.
                    if (g.joinValue >= skipTo) {
                        return true;
                    }
                    for (; mGroupIdx < mGroups.size(); mGroupIdx++) {
                        g = mGroups.get(mGroupIdx);
                        if (g.joinValue >= skipTo) {
                            // A later group reaches skipTo, so production starts at its first row.
                            mLoopVar1 = mLoopVar2 = 0;
                            return true;
                        }
                        // Groups below skipTo are marked finished so trimming treats them as
                        // consumed.
                        g.rhsFinished = true;
                        g.lhsFinished = true;
                    }
                    final State next = _trimFullyProducedRows(true);
                    _transitionIfAvailableData(next);
                    assert mState != State.CrossProduct : "Infinite loop detected";
                    break;
                }
                // 2) state is after probe as probe field does not contain anything >= skip
                case Probe: {
                    mGroups.clear();
                    mLoopVar1 = mLoopVar2 = 0;
                    _probeInput();

                    for (mGroupIdx = 0; mGroupIdx < mGroups.size(); mGroupIdx++) {
                        final JoinGroup g = mGroups.get(mGroupIdx);
                        // The first group at or above skipTo becomes the production start; groups
                        // before it are skipped.
                        if (g.joinValue >= skipTo) {
                            mState = State.CrossProduct;
                            return true;
                        }
                        g.lhsFinished = true;
                    }
                    // ignore all elements -- set both sides to finished for cleanup
                    mState = _trimFullyProducedRows(true);
                    break;
                }
                default:
            }
        }
    }

    @Override
    public Set<Integer> getVars() {
        return mAllVars;
    }

    @Override
    public SortType getSortType() {
        // The output keeps the LHS order, which is the join key order.
        return mLHS.getSortType();
    }

    /**
     * {@inheritDoc}
     *
     * Resets LHS and RHS.
     */
    @Override
    public void reset(long inclusiveBound) {
        mLHS.reset(inclusiveBound);
        mRHS.getOperator().reset(inclusiveBound);

        // The inputs are reset at once, but internal state is reset eagerly only when Done and the
        // bound is not Long.MAX_VALUE. Otherwise the reset is deferred to the next next or skip
        // call.
        if (mState == State.Done && inclusiveBound != Long.MAX_VALUE) {
            _resetState();
        }
        else {
            mLazyReset = true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() {
        AutoCloser.close(mLHS, mRHS,
                () -> super.close());
        // The held LHS batch is released after the children close.
        mContext.releaseBatch(mLHSBatch);
        mLHSBatch = null;
    }

    private void _resetState() {
        mCrossProductJoinLast = MIN_SORT_VALUE;
        mLimiter.recordReset();
        releaseInputBatches();
        mState = State.Init;
        mProbeLeftLast = MIN_SORT_VALUE;
        mProbeRightLast = MIN_SORT_VALUE;
        mGroups.clear();
    }

    private void _mayNeedReset() {
        if (!mLazyReset) {
            return;
        }
        mLazyReset = false;
        _resetState();
    }

}
