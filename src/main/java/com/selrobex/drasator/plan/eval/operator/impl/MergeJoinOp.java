/*
 * Joins two children sorted on one key by walking both in step, run as a state machine: INIT reads
 * the first left row and puts a placeholder on the right, MOVE moves whichever side has the lower
 * key, CROSS emits joined rows from a cross product iterator seeded with the matching heads, OUTER
 * emits leftover left rows for outer joins, and DONE ends. computeNext and computeSkipTo share the
 * heads, key values and state, and loop until a step yields a row, since a null result means only
 * that the state changed. performReset returns to INIT so the next pull starts over.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;

/**
 * Performs a merge join over two children that are sorted on the same key
 * 
 */
public final class MergeJoinOp extends JoinOp {

	/**
	 * Steps of the join; see computeNext for how each one is handled.
	 */
	private enum MergeState {
		INIT, MOVE, CROSS, OUTER, DONE
	}

	/**
	 * Starts at INIT and is set back to INIT by performReset.
	 */
	private MergeState mState;

	// -3 marks a head with no key value (side exhausted or consumed)
	private Solution mLeftHead = null;
	private long mLeftKeyVal = -3L;

	private Solution mRightHead = null;
	private long mRightKeyVal = -3L;

	/**
	 * Built once, on the first INIT pass, and kept across resets; closed in close.
	 */
	private CrossProductIterator mCrossProductIterator;

	private final int mJoinKey;

	/**
	 * True when left key values may repeat; it is passed only to the inner cross product iterator,
	 * as the outer one takes no such flag.
	 */
	private final boolean mSpool;

	public MergeJoinOp(ExecutionContext theContext,
	                   Operator theLeft,
	                   Operator theRight,
	                   int theJoinKey) {
		this(theContext, theLeft, theRight, false, null, theJoinKey);
	}

	public MergeJoinOp(ExecutionContext theContext,
	                   Operator theLeft,
	                   Operator theRight,
	                   boolean theOuter,
	                   Expression theCondition,
	                   int theJoinKey) {
		this(theContext, theLeft, theRight, theOuter, theCondition, theJoinKey, false);
	}

	MergeJoinOp(ExecutionContext theContext,
	            Operator theLeft,
	            Operator theRight,
	            boolean theOuter,
	            Expression theCondition,
	            int theJoinKey,
	            boolean theLeftKeyValuesUnique) {
		super(theContext, theLeft, theRight, theRight.getVars(), theOuter, theCondition);
		mJoinKey = theJoinKey;
		mState = MergeState.INIT;

		mSpool = !theLeftKeyValuesUnique;
	}

	@Override
	public JoinOp copyForArguments(Operator theLeft,
	                               Operator theRight,
	                               Expression theCondition,
	                               boolean theClose) {
		assert theLeft.getSortType().isCompatible(mJoinKey);
		assert theRight.getSortType().isCompatible(mJoinKey);

		// Passing !mSpool as the uniqueness flag keeps this operator's spool setting in the copy.
		MergeJoinOp copy = new MergeJoinOp(mExecutionContext, theLeft, theRight, mIsOuter, theCondition, mJoinKey, !mSpool);
		if (theClose) {
			closeNonRecursively();
		}

		return copy;
	}

	@Override
	public void accept(OperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		// For example a left outer join on key 3 with a condition prints "MergeJoin(key=3 outer,
		// cond)".
		return "MergeJoin(key=" + mJoinKey + (isOuter() ? " outer" : "") + (mCondition != null ? ", " + mCondition : "") + ")";
	}

	private void nextLeft() throws OperatorException {
		if (!mLeft.hasNext()) {
			mLeftHead = null;
			mLeftKeyVal = -3L;
		}
		else {
			mLeftHead = mLeft.next();
			mLeftKeyVal = mLeftHead.get(mJoinKey);
		}
	}

	/**
	 * Once the iterator runs dry, both heads are re-read and the state goes back to MOVE, so a
	 * null here asks the caller to loop again.
	 */
	private Solution _nextCross() throws OperatorException {
		if (mCrossProductIterator.hasNext()) {
			return mCrossProductIterator.next();
		}

		finishCross();
		return null;
	}

	private void updateHeads() {
		if (mLeft.hasNext()) {
			mLeftHead = mLeft.next();
			mLeftKeyVal = mLeftHead.get(mJoinKey);
		}
		else {
			mLeftHead = null;
			mLeftKeyVal = -3L;
		}

		if (mRight.hasNext()) {
			mRightHead = mRight.next();
			mRightKeyVal = mRightHead.get(mJoinKey);
		}
		else {
			mRightHead = null;
			mRightKeyVal = -3L;
		}
	}

	private void finishCross() {
		updateHeads();
		mState = MergeState.MOVE;
	}

	/**
	 * Emits the left rows that remain after the right side is exhausted, one per call, starting
	 * with any head not yet consumed.
	 */
	private Solution _nextOuter() throws OperatorException {
		if (mLeftHead == null) {
			nextLeft();
		}

		if (mLeftHead != null) {
			Solution result = mLeftHead;
			mLeftHead = null;
			mLeftKeyVal = -3L;
			return result;
		}

		mState = MergeState.DONE;
		return endOfData();
	}

	@Override
	protected Solution computeNext() throws OperatorException {
		Solution aResult = null;
		// A null aResult means only that a step changed state, so the loop runs again until some
		// step yields a row or DONE ends the stream.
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
					aResult = _nextMove();
					break;
				case DONE:
					return endOfData();
			}
		} while (aResult == null);
		return aResult;
	}

	private Solution _nextMove() throws OperatorException {
		// A null left head here means consumeLeftHead just emitted it unmatched, so the next left
		// row is pulled first.
		if (mLeftHead == null && isOuter()) {
			nextLeft();
		}

		// Trace with left keys 5,7 and right key 7: the placeholder key is lower than 5, so
		// skipRight moves right to 7; 5 < 7, so an inner join skips left to 7; the keys are equal
		// and CROSS starts.
		while (mLeftKeyVal != -3L && mRightKeyVal != -3L) {
			int aCompare = Long.compare(mLeftKeyVal, mRightKeyVal);

			if (aCompare == 0) {
				mState = MergeState.CROSS;
				mCrossProductIterator.init(mLeftHead, mRightHead, mLeftKeyVal);
				return null;
			}
			else if (aCompare > 0) {
				skipRight(mLeftHead);
			}
			else if (isOuter()) {
				// In an outer join a left row whose key is below the right head has no match, so
				// it is emitted by itself.
				return consumeLeftHead();
			}
			else {
				skipLeft(mRightHead, null);
			}
		}

		// at least one side is empty so we are done
		if (isOuter()) {
			mState = MergeState.OUTER;
		}
		else {
			mState = MergeState.DONE;
		}
		return null; // keep going
	}

	private void _init(Solution theSoln, Solution theBound) throws OperatorException {
		if (mCrossProductIterator == null) {
			if (!mIsOuter) {
				mCrossProductIterator = CrossProductIterator.inner(mLeft,
				                                                   mRight,
				                                                   mJoiner,
				                                                   mSpool,
				                                                   mExecutionContext.get(ExecutionContext.SPOOL_LIMIT).intValue());
			}
			else {
				mCrossProductIterator = CrossProductIterator.leftOuter(mLeft, mRight, mJoiner, mExecutionContext.get(ExecutionContext.SPOOL_LIMIT).intValue(), mCondition, mExecutionContext.getMappings());
			}
		}

		mLeftHead = null;
		// When skipping, the left head is read only if the left side could be positioned at the
		// target.
		if (theSoln == null || mLeft.skipTo(theSoln, theBound)) {
			mLeftHead = next(mLeft);
		}

		if (mLeftHead == null) {
			mState = MergeState.DONE;
		}
		else {
			mLeftKeyVal = mLeftHead.get(mJoinKey);
			mRightHead = new DummySolution();
			// A placeholder right head with this key sends the first MOVE pass to skipRight
			// whenever the left key is greater, which sets a real right head.
			mRightKeyVal = -2147483648L;
			mState = MergeState.MOVE;
		}
	}

	private Solution next(Operator theOp) throws OperatorException {
		return theOp.hasNext() ? theOp.next() : null;
	}

	// updates mLeftHead
	private void skipLeft(Solution theRight, Solution theBound) throws OperatorException {
		Solution result;
		if (theRight == null) {
			result = next(mLeft);
		}
		else {
			// if the left head is already at or past the target key, don't bother skipping
			if (mLeftKeyVal != -3L && mLeftKeyVal >= theRight.get(mJoinKey)) {
				return;
			}
			if (!mLeft.skipTo(theRight, theBound)) {
				mLeftHead = null;
				mLeftKeyVal = -3L;
				return;
			}
			else {
				result = mLeft.next();
			}
		}

		if (result != null) {
			mLeftHead = result;
			mLeftKeyVal = result.get(mJoinKey);
			// A join key of 0 marks an unbound value, which cannot be ordered, so the call fails.
			if (mLeftKeyVal == 0L) {
				AbstractOperator.throwUnboundSortKey(mJoinKey, mExecutionContext);
			}
		}
	}

	// updates mRightHead
	private void skipRight(Solution theLeft) throws OperatorException {
		Solution result;
		if (theLeft == null) {
			result = next(mRight);
		}
		else {
			// if the right head is already at or past the target key, don't bother skipping
			if (mRightKeyVal != -3L && mRightKeyVal >= theLeft.get(mJoinKey)) {
				return;
			}
			if (!mRight.skipTo(theLeft)) {
				mRightHead = null;
				mRightKeyVal = -3L;
				return;
			}
			else {
				result = mRight.next();
			}
		}

		if (result != null) {
			mRightHead = result;
			mRightKeyVal = result.get(mJoinKey);
			if (mRightKeyVal == 0L) {
				AbstractOperator.throwUnboundSortKey(mJoinKey, mExecutionContext);
			}
		}
	}

	@Override
	public Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
		Solution aResult = null;
		while (aResult == null) {
			switch (mState) {
				case INIT:
					_init(theSoln, theBound);
					break;
				case OUTER:
					aResult = _skipOuter(theSoln, theBound);
					break;
				case CROSS:
					aResult = _skipCross(theSoln, theBound);
					break;
				case MOVE:
					aResult = _skipMove(theSoln, theBound);
					break;
				case DONE:
					return endOfData();
			}
		}
		return aResult;
	}

	private Solution _skipCross(Solution theSoln, Solution theBound) throws OperatorException {
		// While the target key is at or below the key being crossed, the current run still holds
		// rows to return; otherwise the run is dropped and MOVE takes over.
		if (theSoln.get(mJoinKey) <= mLeftKeyVal) {
			return computeNext();
		}
		finishCross();

		return null;
	}

	private Solution _skipMove(Solution theSoln, Solution theBound) throws OperatorException {
		Solution aResult = null;
		// The left head already satisfies the target; otherwise a failed left skip ends the join,
		// because no left row remains.
		if (mLeftKeyVal != -3L && mLeftKeyVal >= theSoln.get(mJoinKey)) {
			aResult = computeNext();
		}
		else if (!mLeft.skipTo(theSoln, theBound)) {
			mLeftKeyVal = -3L;
			mState = MergeState.DONE;
		}
		else {
			mLeftHead = mLeft.next();
			mLeftKeyVal = mLeftHead.get(mJoinKey);
			aResult = computeNext();
		}
		return aResult;
	}

	private Solution _skipOuter(Solution theSoln, Solution theBound) throws OperatorException {
		// The target row takes the place of a right head here, so skipLeft moves the left side up
		// to its key.
		skipLeft(theSoln, theBound);
		if (mLeftHead == null) {
			mState = MergeState.DONE;
			return endOfData();
		}
		else {
			return consumeLeftHead();
		}
	}

	/**
	 * Clears the key as well as the head, so MOVE stops comparing and _nextMove pulls a new left
	 * row.
	 */
	private Solution consumeLeftHead() {
		Solution result = mLeftHead;
		mLeftHead = null;
		mLeftKeyVal = -3L;
		return result;
	}

	@Override
	protected void performReset() throws OperatorException {
		super.performReset();
		mState = MergeState.INIT;
	}

	@Override
	public void close() {
		super.close();

		// The iterator is closed after the children, and only if it was ever created in INIT.
		AutoCloser.close(mCrossProductIterator);
	}

}
