/*
 * Joins any number of input operators on one key by leapfrogging: each input is skipped forward to
 * the largest head key seen so far until all heads agree, and then the rows sharing that key are
 * combined as a cartesian product. A small state machine (INIT, MOVE, CROSS, DONE) drives both
 * computeNext and computeSkipTo, and every phase shares mHeads and mLargestOpIndex. INIT positions
 * the first input and seeds the heads, MOVE runs skip rounds, and CROSS drains the product and
 * then re-reads each input's head before returning to MOVE. Any input running out ends the whole
 * join.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.NaryJoinOperator;
import com.selrobex.drasator.plan.eval.operator.NaryOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ResetableSolutionIterator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.util.Arrays;
import java.util.Collections;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>
 * An implementation of an N-ary merge-join.  This will perform the merge-join on a single sort key, and assumes that all inputs are sorted by that key.  The inputs
 * will be peeked prior to this, in order to determine the order in which the operations will be performed.  As such, It is important that the input is sorted by the
 * join key.
 * </p>
 */
final class NaryMergeJoinOp extends AbstractNaryOperator implements NaryJoinOperator {

    /**
     * The join key that this will join on
     */
    private final int mJoinKey;

    /**
     * The current state of the join
     */
    private State mState = State.INIT;

    /**
     * The index of the operator with the largest head
     */
    private int mLargestOpIndex = 0;

    /**
     * The heads of the operators
     */
    private final long[] mHeads;

    /**
     * Built anew by each _init, which closes the previous one first; it holds the per-key
     * iterators over every input and yields the combined solutions while in CROSS.
     */
    private InnerCrossProductIterator mCrossProductIteration;

    /**
     * Passed to each ResetableEquiJoinIterator that wraps an input after the first, and handed on
     * unchanged by copyForArguments.
     */
    private final SolutionSequence.BuilderFactory<?> mBuilderFactory;

    /**
     * Obtained once using mayGenerateLazyValues, then used for the skip target and passed to the
     * cartesian iterator.
     */
    private final SolutionFactory<?> mSolutionFactory;

    /**
     * A reusable solution, since we'll be potentially calling skipTo a lot
     */
    private final Solution mSkipTarget;

    /**
     * The operator advertises itself as sorted by the join key, mHeads gets one slot per input,
     * and the skip target binds only the join key, which is rewritten before each skipTo.
     */
    NaryMergeJoinOp(ExecutionContext theCxt, Operator[] theOperators, int thejoinKey, SolutionSequence.BuilderFactory<?> theBuilderFactory) {
        super(theCxt, theOperators, SortType.by(thejoinKey));

        mJoinKey = thejoinKey;

        mBuilderFactory = theBuilderFactory;

        mSolutionFactory = theCxt.getSolutionFactory(mayGenerateLazyValues());

        mHeads = new long[theOperators.length];

        mSkipTarget = mSolutionFactory.variables(Collections.singleton(mJoinKey)).newSolution();
    }

    @Override
    public NaryOperator copyForArguments(Operator... theArguments) {
        return new NaryMergeJoinOp(mExecutionContext, theArguments, mJoinKey, mBuilderFactory);
    }

    @Override
    public int getJoinKey() {
        return mJoinKey;
    }

    @Override
    public String toString() {
        return "NaryJoin(key=" + mJoinKey + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Loops through state transitions until one yields a solution: INIT and MOVE only
        // reposition inputs and leave aResult null, while DONE returns the end marker directly.
        Solution aResult = null;

        while (aResult == null) {
            switch (mState) {
                case DONE: {
                    return endOfMerge();
                }
                case INIT: {
                    _init(null, null);

                    break;
                }
                case CROSS: {
                    aResult = _nextCross();

                    break;
                }
                case MOVE: {
                    _nextMove();

                    break;
                }
                default: {
                    break;
                }
            }
        }

        return aResult;
    }

    /**
     * Returns null after a finished product so computeNext loops into MOVE; if finish finds an
     * input exhausted the merge ends, since every output needs a row from each input.
     */
    private Solution _nextCross() throws OperatorException {
        if (mCrossProductIteration.hasNext()) {
            return mCrossProductIteration.next();
        } else {
            if (mCrossProductIteration.finish()) {
                mState = State.MOVE;
            } else {
                return endOfMerge();
            }
        }

        return null;
    }

    /**
     * theSkipSol is null on a plain start and set when the first call is a skipTo, in which case
     * the first input is skipped to it within theBound.
     */
    private void _init(Solution theSkipSol, Solution theBound) throws OperatorException {
        if (mCrossProductIteration != null) {
            mCrossProductIteration.close();
        }

        mCrossProductIteration = new InnerCrossProductIterator();

        if (theSkipSol != null) {
            if (!mOperators[0].skipTo(theSkipSol, theBound)) {
                endOfMerge();

                return;
            }
        } else if (!mOperators[0].hasNext()) {
            endOfMerge();

            return;
        }

        // Only the first input is positioned here; the others get Long.MIN_VALUE so they never
        // become largest, and the first skip round moves each of them up to the first input's key.
        setHead(mOperators[0].peek().get(mJoinKey), 0);

        for (int i = 1; i < mOperators.length; i++) {
            setHead(Long.MIN_VALUE, i);
        }

        mCrossProductIteration.init();

        mState = State.MOVE;
    }

    /**
     * Repeats skip rounds until they either line up all heads (CROSS) or exhaust an input (DONE).
     */
    private void _nextMove() throws OperatorException {
        while (mState == State.MOVE) {
            skipRound();
        }

        if (mState == State.CROSS) {
            // fix up the input iterators before starting the cross product
            mCrossProductIteration.fixHeads();
        }
    }

    /**
     * Perform a single round of skipping
     */
    private void skipRound() throws OperatorException {
        // Example with heads [3, 5, 4] and largest index 1: input 0 is skipped to 5 and lands on
        // 5, which is no new maximum; input 2 is skipped to 5 and lands on 7, which becomes
        // largest, so the round stops and the next one skips toward 7. A round with no new maximum
        // after input 0 leaves all heads equal, which is what permits CROSS.
        boolean aPossibleJoin = true;

        for (int i = 0; i < mOperators.length; i++) {
            // Re-read on every pass because setHead may move mLargestOpIndex during the round.
            long aSkipValue = mHeads[mLargestOpIndex];

            if (i != mLargestOpIndex) {
                if (mHeads[i] < aSkipValue) {
                    Operator aOp = mOperators[i];

                    mSkipTarget.set(mJoinKey, aSkipValue);

                    // An input with no key at or above the target means no later key can occur in
                    // all inputs, so the merge ends.
                    if (!aOp.skipTo(mSkipTarget)) {
                        endOfMerge();

                        return;
                    }

                    // A new maximum from input 0 does not stop the round, because every later
                    // input is still checked against it.
                    if (setHead(aOp.peek().get(mJoinKey), i) && i > 0) {
                        // we found a new maximum, and it wasn't the first argument
                        // don't bother continuing to check the rest, we don't have
                        // a potential right now
                        aPossibleJoin = false;

                        break;
                    }
                }
            }
        }

        mState = aPossibleJoin ? State.CROSS : State.MOVE;
    }

    /**
     * Set the solution head in the array and check if it is now larger than the head at the largest op index
     */
    private boolean setHead(long theHead, int theOpIndex) {
        // Returns true only for a strictly larger head, so ties keep the current largest index.
        mHeads[theOpIndex] = theHead;

        if (theHead > mHeads[mLargestOpIndex]) {
            mLargestOpIndex = theOpIndex;

            return true;
        }

        return false;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public void close() throws OperatorException {
        // Closes the current cartesian iterator and then each input; any failure other than
        // OperatorException is wrapped so callers see one exception type.
        super.close();

        try {
            if (mCrossProductIteration != null) {
                mCrossProductIteration.close();
            }

            for (Operator aOp : mOperators) {
                aOp.close();
            }
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, OperatorException.class);

            throw new OperatorException(e);
        }
    }

    @Override
    public Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
        // Mirrors computeNext but first moves the first input up to theSoln's key; the other
        // inputs follow through ordinary skip rounds.
        Solution aResult = null;

        while (aResult == null) {
            switch (mState) {
                case INIT: {
                    _init(theSoln, theBound);

                    break;
                }
                case MOVE: {
                    aResult = _skipMove(theSoln, theBound);

                    break;
                }
                case CROSS: {
                    aResult = _skipCross(theSoln, theBound);

                    break;
                }
                case DONE: {
                    return endOfMerge();
                }
            }
        }

        return aResult;
    }

    private Solution _skipCross(Solution theSoln, Solution theBound) throws OperatorException {
        // If the current key already reaches the target, the remaining combinations for this key
        // are still valid and are returned as usual; otherwise the product is abandoned, heads are
        // re-read and MOVE skips forward.
        if (mHeads[0] >= theSoln.get(mJoinKey)) {
            return computeNext();
        } else {
            mCrossProductIteration.finish();

            mState = State.MOVE;

            return null;
        }
    }

    private Solution _skipMove(Solution theSoln, Solution theBound) throws OperatorException {
        // Example: target key 10 with head 8 makes the first input skip to 10 or beyond, and its
        // new head then drives the other inputs in computeNext; with head 12 no skipping is done.
        if (mHeads[0] >= theSoln.get(mJoinKey)) {
            return computeNext();
        } else {
            if (!mOperators[0].skipTo(theSoln, theBound)) {
                return endOfMerge();
            }

            setHead(mOperators[0].peek().get(mJoinKey), 0);

            return computeNext();
        }
    }

    /**
     * Every end-of-data path goes through here, so the state becomes DONE and later calls keep
     * returning the end marker.
     */
    private Solution endOfMerge() {
        mState = State.DONE;

        return endOfData();
    }

    @Override
    protected void performReset() throws OperatorException {
        // Heads are not cleared because _init rewrites every slot; resetting the largest index to
        // 0 is what makes _init's seeding leave the first input as largest.
        super.performReset();

        mLargestOpIndex = 0;

        mState = State.INIT;
    }

    private final class InnerCrossProductIterator extends CartesianSolutionIterator {

        /**
         * Only the first input stays a plain key iterator (mLeftMost); the others are wrapped in
         * ResetableEquiJoinIterator so fixHeads can reset them for each key, and the product is
         * set up with every input's variables.
         */
        InnerCrossProductIterator() {
            super(mSolutionFactory);

            mIterations = new ResetableSolutionIterator[mOperators.length - 1];

            ResetableSolutionIterator aIteration;
            SolutionEquiJoinKeyIterator aIterationSource;

            mLeftMost = new SimpleEquiJoinKeyIterator(mOperators[0], mJoinKey);

            for (int i = 0; i < mIterations.length; i++) {
                aIterationSource = new SimpleEquiJoinKeyIterator(mOperators[i + 1], mJoinKey);
                aIteration = new ResetableEquiJoinIterator<>(mBuilderFactory, aIterationSource);

                mIterations[i] = aIteration;
            }

            initCartesian(Lists.transform(Arrays.asList(mOperators), Operator::getVars));
        }

        /**
         * Left empty: all per-key setup happens in fixHeads once the heads line up.
         */
        @Override
        public void init() {
        }

        // Fix the heads of the input iterators
        void fixHeads() {
            ((SolutionEquiJoinKeyIterator) mLeftMost).fixValue(mHeads[0]);

            // Input i + 1 maps to iteration i because the first input is held in mLeftMost.
            for (int i = 0; i < mIterations.length; i++) {
                ResetableEquiJoinIterator<?> aIteration = (ResetableEquiJoinIterator<?>) mIterations[i];

                SolutionEquiJoinKeyIterator aSourceIteration = aIteration.getSource();

                aSourceIteration.fixValue(mHeads[i + 1]);

                aIteration.resetSource();
            }

            // The product starts only after every source is pinned to the shared key.
            startCartesian();
        }

        /**
         * Called once the product is drained; it re-peeks each input to refresh mHeads, returning
         * false as soon as one input is empty.
         */
        public boolean finish() {
            // put the heads back

            for (int i = 0; i < mHeads.length; i++) {
                if (!mOperators[i].hasNext()) {
                    return false;
                }

                setHead(mOperators[i].peek().get(mJoinKey), i);
            }

            return true;
        }
    }

    private enum State {
        INIT, MOVE, CROSS, DONE
    }
}
