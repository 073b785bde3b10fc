package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Abstract implementation for lookup joins. RHS maybe computed or maybe lazily based on the implementation.
 * The results are only available lazily though.
 *
 */
public abstract class LookupJoinBatchOp extends AbstractSkippingBatchOperator implements BinaryBatchOp {

	/**
	 * The states of the join
	 */
	enum LookupState {
		/**
		 * INIT builds the RHS. MOVE takes the next left row and looks it up. CROSS joins that row
		 * with its matching right batches. OUTER emits an unmatched left row. FLUSH drains
		 * buffered output. DONE ends.
		 */
		INIT,
		MOVE,
		CROSS,
		OUTER,
		FLUSH,
		DONE
	}

	/**
	 * The left hand side of our join.
	 */
	private final BatchOperator mLHS;

	protected final BatchOperator mRHS;

	protected final PlanNode mLeftNode;

	/**
	 * All the variables involved in the lookup join
	 */
	protected final ImmutableSet<Integer> mAllVars;

	/**
	 * Whether this is an outer join
	 */
	protected final boolean mIsOuter;

	protected final Expression mCondition;

	/**
	 * The joiner we are using to join tuples
	 */
	private final SolutionBatchJoiner mJoiner;

	/**
	 * Our current state
	 */
	private LookupState mState = LookupState.INIT;

	/**
	 * A consuming output manager
	 */
	private final BatchOutputManager mOutput;

	private SolutionBatch mLeftBatch;

	private SolutionBatch.Row mLeftHead = null;

	private short mLeftRowIdx = 0;

	private boolean mLeftJoined = false;

	private long mLeftCardinality = 0;

	private boolean mReportLeftCardinality = true;

	private BatchSequence mRightBatchSeq = BatchSequence.EMPTY;

	protected LookupJoinBatchOp(BatchOpContext theContext,
	                            BatchOperator theLHS,
	                            BatchOperator theRHS,
	                            PlanNode theLeftNode,
	                            boolean theIsOuter,
	                            Expression theCondition,
	                            SolutionBatchJoiner theJoiner) {
		// The join inherits the LHS sort key, because skips are forwarded to the left side.
		super(theContext, theLHS.getSortType().getSingleSortKey());
		mLHS = theLHS;
		mRHS = theRHS;
		mLeftNode = theLeftNode;
		final ImmutableSet.Builder<Integer> allVars = new ImmutableSet.Builder<>();
		allVars.addAll(theLHS.getVars());
		allVars.addAll(theRHS.getVars());
		mAllVars = allVars.build();
		mIsOuter = theIsOuter;
		mCondition = theCondition;
		mJoiner = theJoiner;
		mOutput = new BatchOutputManager(theContext, mAllVars);
	}

	@Override
	public Set<Integer> getVars() {
		return mAllVars;
	}

	@Override
	public SortType getSortType() {
		// we pass along the sort type of the bound side, but do not necessarily produce the correct values
		return mLHS.getSortType();
	}

	/**
	 * Initializes the left side and builds the lookup table
	 */
	private void _init(int theSkipVar, long theSkipTarget) {
		// A target of 0 means no skip was requested; computeNext passes 0.
		if (theSkipTarget == 0 || mLHS.skip(theSkipVar, theSkipTarget)) {
			if (checkHasLeftOnInit()) {
				if (!_ensureLeft()) {
					// empty left: short cut
					mState = LookupState.DONE;
					return;
				}
			}
		}
		else {
			mState = LookupState.DONE;
		}

		// Built after the left is primed, so an empty non-breaking left never builds the RHS.
		buildRHSLookupTable(addCanceller());

		// An inner join against an empty RHS yields nothing. An outer join must still emit every
		// left row.
		mState = !mIsOuter && isRHSEmpty() ? LookupState.DONE : LookupState.MOVE;
	}

	protected abstract boolean checkHasLeftOnInit();

	protected abstract void buildRHSLookupTable(OperationTracker theOpTracker);

	@Nonnull
	protected abstract BatchSequence lookupBatchSequence(SolutionBatch.Row theRow);

	protected abstract boolean isRHSEmpty();

	private boolean _ensureLeft() {
		assert mLeftBatch == null || mLeftRowIdx <= mLeftBatch.size();
		// Moves to the next left batch only once the current one is fully consumed.
		// mLeftCardinality counts every row read, including rows later skipped.
		if (mLeftBatch == null || mLeftRowIdx == mLeftBatch.size()) {
			mContext.releaseBatch(mLeftBatch);
			mLeftBatch = mLHS.next();
			mLeftRowIdx = 0;
			if (mLeftBatch == null) {
				mLeftHead = null;
			}
			else {
				mLeftHead = mLeftBatch.getRow();
				mLeftCardinality += mLeftBatch.size();
			}
		}
		return mLeftHead != null;
	}

	/**
	 * Reads a value from the left side or flushes the output buffers if no value is left
	 *
	 * @return the flushed output once the left side is exhausted, null otherwise
	 */
	private SolutionBatch _nextLeft() {
		mLeftJoined = false;
		// read left

		while (true) {

			// make sure a left row is available
			if (!_ensureLeft()) {
				// flush output
				mState = LookupState.FLUSH;
				return mOutput.consume();
			}
			assert mLeftHead != null;
			assert mLeftRowIdx < mLeftBatch.size();
			// mLeftRowIdx now points past the row just selected.
			mLeftHead.setRow(mLeftRowIdx++);
			// initialize Batch based on lookup

			mRightBatchSeq = lookupBatchSequence(mLeftHead);

			// EMPTY is compared by identity, so lookups must return that exact instance for no
			// match.
			if (mRightBatchSeq != BatchSequence.EMPTY) {
				mState = LookupState.CROSS;
				return null;
			}

			// if left is not joined then no need to cross and go straight to outer
			if (mIsOuter) {
				mState = LookupState.OUTER;
				return null;
			}

			// Long runs of unmatched inner-join rows stay in this loop, so cancellation is checked
			// here.
			mContext.getExecutionContext().check();
		}
	}

	/**
	 * Emit the left value as an unmatched value on an outer join
	 */
	private SolutionBatch _nextOuter() {
		assert !mLeftJoined : "should only get here if LHS was not joined";
		mState = LookupState.MOVE;
		// State is already MOVE, so after the full batch is returned the next call continues with
		// the following left row.
		if (!mOutput.append(mLeftHead)) {
			return mOutput.consume();
		}
		return null;
	}

	/**
	 * Generate the cross products for the current left, this is the bulk of the join work
	 *
	 * @return a full output batch, or null once the state has changed
	 */
	private SolutionBatch _crossProduct() {
		assert mState == LookupState.CROSS;
		assert mOutput.hasSpace() : "should always have space here";
		assert mRightBatchSeq != null : "must be initialized in _nextLeft";

		/*
		 * Move right to perform cross product
		 */

		while (true) {
			mContext.getExecutionContext().check();
			SolutionBatch current = mRightBatchSeq.next();
			if (current == null) {
				// if left is requested to be outer and there was no match
				// then fill right with nulls

				mRightBatchSeq.close();

				if (mIsOuter && !mLeftJoined) {
					mState = LookupState.OUTER;
					return null;
				}

				mState = LookupState.MOVE;
				return null;
			}
			else {
				SolutionBatch joined = mJoiner.join(mLeftHead, current);
				if (joined != null) {
					assert joined.size() > 0;
					mLeftJoined = true;
					// State stays CROSS, so the next call resumes the same right sequence.
					if (!mOutput.append(joined)) {
						return mOutput.consume();
					}
				}
			}
		}
	}

	/**
	 * Report cardinality of the left hand side operator
	 */
	private void reportCardinality() {
		if (mLeftNode != null && mReportLeftCardinality) {
			mContext.getExecutionContext().getCardinalityNotifier().notify(mLeftCardinality, mLeftNode);
			mReportLeftCardinality = false;
		}
	}

	@Override
	public SolutionBatch computeNext() {

		if (!mOutput.recordNext()) {
			return mOutput.consume();
		}
		SolutionBatch res = null;
		while (true) {
			res = null;
			switch (mState) {
				case INIT:
					_init(-1, 0);
					assert mState != LookupState.INIT;
					break;
				case CROSS:
					res = _crossProduct();
					break;
				case MOVE:
					res = _nextLeft();
					break;
				case OUTER:
					res = _nextOuter();
					break;
				case FLUSH:
					res = mOutput.consume();
					// The left cardinality is reported once, when the join finishes.
					reportCardinality();
					mState = LookupState.DONE;
					break;
				case DONE:
					mOutput.ensureEmpty();
					return endOfData();
			}

			if (res != null) {
				break;
			}
		}
		return res;
	}

	/**
	 * Forward skipping to left when in move mode
	 */
	@Override
	protected SolutionBatch computeSkipTo(int theVar, long theTarget) {
		assert theVar == mLHS.getSortType().getSingleSortKey();
		mOutput.skipOnOutput(theVar, theTarget);
		switch (mState) {
			case INIT:
				_init(theVar, theTarget);
				assert mState != LookupState.INIT;
				break;
			case CROSS:
				// After a skip the left count is incomplete, so it is never reported.
				mReportLeftCardinality = false;
				assert mLeftHead != null;
				// A target past the current left row abandons the rest of its cross product.
				// Control falls through into MOVE on purpose.
				if (theTarget > mLeftHead.get(theVar)) {
					mRightBatchSeq.close();
					mState = LookupState.MOVE;
				}
				else {
					// no skipping the cross product
					break;
				}
			case MOVE: {
				// Seeks inside the current left batch first and skips the LHS only when the batch
				// is exhausted. A failed skip means the left is done.
				mLeftRowIdx = mLeftBatch.seekTo(theVar, mLeftRowIdx, theTarget);
				if (mLeftRowIdx >= mLeftBatch.size()) {
					if (!mLHS.skip(theVar, theTarget)) {
						mState = LookupState.FLUSH;
					}
				}
			}
			break;
			case OUTER:
				// _nextOuter always sets MOVE, so OUTER is never the state between calls.
				throw new IllegalStateException("Should not get here");
			default:
				break;
		}

		return computeNext();
	}

	@Override
	protected void resetChildren(long theBound) {
		// A bound below Long.MAX_VALUE is only meaningful for a sorted left side.
		Preconditions.checkState(mLHS.getSortType().isSorted() || theBound == Long.MAX_VALUE,
		                         "Cannot set bound on unsorted operator");
		mLHS.reset(theBound);
		mRHS.reset();
	}

	@Override
	protected void performStateReset() {
		mContext.releaseBatch(mLeftBatch);
		mOutput.reset();
		mLeftBatch = null;
		if (mRightBatchSeq != null) {
			mRightBatchSeq.close();
		}
		mState = LookupState.INIT;
		mReportLeftCardinality = true;

		// The count restarts so each run reports its own left cardinality.
		mLeftCardinality = 0;
	}

	@Override
	public void close() {
		AutoCloser.close(super::close, this::closeNonRecursively, mLHS, mRHS);
	}

	@Override
	public void closeNonRecursively() {
		mContext.releaseBatch(mLeftBatch);
		AutoCloser.close(mRightBatchSeq, mOutput);
	}

	@Override
	public BatchOperator getLeft() {
		return mLHS;
	}

	@Override
	public BatchOperator getRight() {
		return mRHS;
	}
}
