/*
 * Pairs the solutions of two operators sorted on one shared key, one key value at a time. The
 * caller calls init with each side's head and the key value, then drains hasNext and next; hasNext
 * parks one result in mCurrent and next hands it over. The no-spool variant reads the right side
 * once against a single peeked left solution. The mark/reset variants rewind the right side for
 * every further left solution. Left-outer variants also emit a left solution that matched nothing,
 * and the filtered one counts a pair as a match only if the constraint holds.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.collect.MarkResetSkippingIterator;
import com.selrobex.common.collect.RestrictedMarkResetIterator;
import com.selrobex.common.collect.SpoolingMarkResetIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;

/**
 * Iterates over the cross product of two operators.
 * <p>
 * Assumes both IndexIterators are sorted and can use the same operator.
 * </P>
 */
@SuppressWarnings("resource")
interface CrossProductIterator extends CloseableIterator<Solution> {
	/**
	 * Must be called for each key value before iterating. It fixes both sides to theHeadValue,
	 * starting from the given head solutions.
	 */
	void init(Solution theLeftHead, Solution theRightHead, final long theHeadValue) throws OperatorException;
	
	/**
	 * theSpoolLimit is only used when spooling is requested.
	 */
	static CrossProductIterator inner(final Operator theLeft, final Operator theRight, final SolutionJoiner theJoiner, boolean theSpool, final int theSpoolLimit) {
		return !theSpool ? new InnerJoinNoSpoolingCrossProductIterator(theLeft, theRight, theJoiner)
		                 : new InnerJoinCrossProductIterator(theLeft, theRight, theJoiner, theSpoolLimit);
	}
	
	/**
	 * A non-null constraint selects the filtered outer variant; otherwise unmatched left solutions
	 * are emitted without any test.
	 */
	static CrossProductIterator leftOuter(final Operator theLeft, final Operator theRight, final SolutionJoiner theJoiner, final int theSpoolLimit, Expression theConstraint, final MappingDictionary theMappings) {
		return theConstraint != null ? new LeftFilteredOuterJoinCrossProductIterator(theLeft, theRight, theConstraint, theMappings, theJoiner, theSpoolLimit)
		                : new LeftOuterJoinCrossProductIterator(theLeft, theRight, theJoiner, theSpoolLimit);
	}

	/**
	 * mCurrent holds at most one computed result. mTestJoinSolution keeps the last join attempt,
	 * which is null when the two sides were incompatible.
	 */
	abstract class BaseCrossProductIterator implements CrossProductIterator {
		Solution mCurrent = null;
		Solution mTestJoinSolution = null;
		final SolutionJoiner mJoiner;
		
		BaseCrossProductIterator(SolutionJoiner theJoiner) {
			this.mJoiner = theJoiner;
		}
		
		Solution testJoin(Solution theLeft, Solution theRight) {
			return this.mTestJoinSolution = mJoiner.join(theLeft, theRight);
		}

		@Override
		public Solution next() throws OperatorException {
			Solution aTmp = mCurrent;
			mCurrent = null;
			return aTmp;
		}
	}

	class InnerJoinNoSpoolingCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {
		final SimpleEquiJoinKeyIterator mLeftIteration;
		final SimpleEquiJoinKeyIterator mRightIteration;


		InnerJoinNoSpoolingCrossProductIterator(Operator theLeft, Operator theRight, SolutionJoiner theJoiner) {
			super(theJoiner);
			// Checked only when assertions are enabled; both sides must share the sort key that
			// the two key iterators below use.
			assert theLeft.getSortType().getSingleSortKey() == theRight.getSortType().getSingleSortKey();
			this.mLeftIteration = new SimpleEquiJoinKeyIterator(theLeft, theLeft.getSortType().getSingleSortKey());
			this.mRightIteration = new SimpleEquiJoinKeyIterator(theRight, theRight.getSortType().getSingleSortKey());
		}

		@Override
		public final void close() throws OperatorException {
			AutoCloser.close(mLeftIteration, mRightIteration);
		}

		@Override
		public boolean hasNext() throws OperatorException {
			if (mCurrent != null) {
				return true;
			}

			// The left solution is peeked, not consumed, so the same one is joined with every
			// right solution for this key.
			final Solution aLeft = mLeftIteration.peek();

			while (mRightIteration.hasNext()) {

				final Solution aRight = mRightIteration.next();

				Solution aJoined = testJoin(aLeft, aRight);

				if (aJoined != null) {
					mCurrent = aJoined;
					return true;
				}
			}

			// Runs only after the right side is exhausted. It consumes the left head and closes
			// both sides, so this iterator pairs a single left solution per key.
			mLeftIteration.next();

			close();
			return false;
		}

		@Override
		public void init(Solution theLeftHead, Solution theRightHead, final long theHeadValue) throws OperatorException {
			mLeftIteration.fixValue(theLeftHead, theHeadValue);
			mRightIteration.fixValue(theRightHead, theHeadValue);
		}		
	}
	
	/**
	 * Records whether the current left solution has been emitted, either joined or alone. The flag
	 * is cleared on fixValue and on every advance, so an outer join emits an unmatched left
	 * solution exactly once.
	 */
	final class LeftEquiJoinKeyIterator extends SimpleEquiJoinKeyIterator {
		private boolean mWasReturned = false;

		LeftEquiJoinKeyIterator(Operator theOperator) {
			super(theOperator, theOperator.getSortType().getSingleSortKey());
		}
		
		@Override
		public SimpleEquiJoinKeyIterator fixValue(Solution theCurrent, final long theValue) {
			mWasReturned = false;
			return super.fixValue(theCurrent, theValue);
		}
		
		boolean wasReturned() {
			return mWasReturned;
		}

		void setWasReturned() {
			this.mWasReturned = true;
		}
		
		@Override
		void recordNext(Solution theSolution) {
			super.recordNext(theSolution);
			mWasReturned = false;
		}
	}

	class InnerJoinCrossProductIterator extends BaseCrossProductIterator implements CrossProductIterator {
		final LeftEquiJoinKeyIterator mLeft;
		final Operator mRight;

		RestrictedMarkResetIterator<Solution> mRightResettable;

		final int mJoinKey;
		Solution mRightHead = null;
		InnerJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionJoiner theJoiner, final int theSpoolLimit) {
			super(theJoiner);
			this.mJoinKey = theLeft.getSortType().getSingleSortKey();
			mLeft = new LeftEquiJoinKeyIterator(theLeft);
			this.mRight = theRight;
			// A positive limit wraps the right operator in a spooling mark/reset iterator bounded
			// by that limit; zero or less uses a mark/reset skipping iterator over the operator.
			this.mRightResettable = theSpoolLimit > 0 ? new SpoolingMarkResetIterator<Solution>(mRight, theSpoolLimit) : new MarkResetSkippingIterator<Solution>(mRight);
		}

		@Override
		public void init(Solution theLeftHead, Solution theRightHead, final long theHeadValue) throws OperatorException {
			mRightResettable = mRightResettable.copy();
			mLeft.fixValue(theLeftHead, theHeadValue);
			// Only right solutions whose join-key value equals theHeadValue pass the restriction.
			mRightResettable.restrict(s -> s.get(mJoinKey) == theHeadValue);
			mRightHead = theRightHead.copy();
			// The copied right head is both the first value moveRight returns and the mark that
			// moveLeft rewinds to.
			mRightResettable.mark(mRightHead);
		}
		
		@Override
		public void close() throws RuntimeException {
			AutoCloser.close(mLeft, mRightResettable);
		}
		
		@Override
		public boolean hasNext() {
			if (mCurrent != null) {
				return true;
			}
			
			// Drains the right side for the current left solution, then gives the outer hook a
			// chance to emit that left alone, then advances left. With left L1 and L2 and rights
			// R1 and R2 that all join, the results are L1R1, L1R2, L2R1, L2R2.
			Solution left = mLeft.peek();
			while (true) {
				Solution right = moveRight();
	  			if (right != null) {
					Solution joined = testJoin(left, right);
					if (joined != null) {
						mCurrent = joined;
						handleJoined(joined);
						return true;
					}
					// A failed join tries the next right solution with the same left solution.
					continue;
				}
				// Always false for inner joins. After an outer join emits a left alone, the next
				// call finds the right exhausted again and the flag set, so it moves left.
				if (returnLeft()) {
					mCurrent = mLeft.peek();
					mLeft.setWasReturned();
					return true;
				}
				if ((left = moveLeft()) == null) {
					mCurrent = null;
					return false;
				}
			}
		}

		/**
		 * Hands out the saved right head once, then reads the restricted iterator; returns null
		 * when that is exhausted.
		 */
		private Solution moveRight() {
			if (mRightHead != null) {
				Solution next = mRightHead;
				mRightHead = null;
				return next;
			}
			if (!mRightResettable.hasNext())  {
				return null;
			}
			return mRightResettable.next();
		}

		boolean returnLeft() {
			return false;
		}

		void handleJoined(final Solution theJoined) {

		}

		/**
		 * Consumes the current left solution. If another remains, the right is rewound to the mark
		 * so that solution sees the same right solutions. At the end of the left side it returns
		 * null without rewinding.
		 */
		Solution moveLeft() throws OperatorException {
			mLeft.next();
			if (mLeft.hasNext()) {
				mRightResettable.resetToMark();
				return mLeft.peek();
			}
			return null;
		}
	}
	
	/**
	 * handleJoined marks the left solution as returned, so returnLeft emits it alone only when no
	 * right solution joined with it.
	 */
	class LeftOuterJoinCrossProductIterator extends InnerJoinCrossProductIterator {
		LeftOuterJoinCrossProductIterator(Operator theLeft, Operator theRight, SolutionJoiner theJoiner, final int theSpoolLimit) {
			super(theLeft, theRight, theJoiner, theSpoolLimit);
		}
		
		@Override
		boolean returnLeft() {
			return !mLeft.wasReturned();
		}
		
		@Override
		void handleJoined(final Solution theJoined) {
			mLeft.setWasReturned();
		}
		
	}
	
	class LeftFilteredOuterJoinCrossProductIterator extends LeftOuterJoinCrossProductIterator {
		private final Expression mFilterCondition;
		private final MappingDictionary mMappings;
		/**
		 * One instance is reused for every filter evaluation; set overwrites it with each
		 * candidate pair.
		 */
		private final ValueSolution mSolution = new ValueSolution();

		LeftFilteredOuterJoinCrossProductIterator(Operator theLeft, Operator theRight,
				Expression theFilterCondition, MappingDictionary theDictionary, SolutionJoiner theJoiner, final int theSpoolLimit) {
			super(theLeft, theRight, theJoiner, theSpoolLimit);
			this.mFilterCondition = theFilterCondition;
			this.mMappings = theDictionary;
		}

		@Override
		Solution testJoin(final Solution theLeft, final Solution theRight) {
			// mTestJoinSolution keeps the raw join even when the filter rejects it, while the
			// method returns null so the pair is not counted as a match.
			if ((this.mTestJoinSolution = mJoiner.join(theLeft, theRight)) != null && filter(mJoinedSolution(mTestJoinSolution))) {
				return mTestJoinSolution;
			}
			return null;
		}

		private ValueSolution mJoinedSolution(final Solution thePotentialSolution) {
			mSolution.set(thePotentialSolution, mMappings);
			return mSolution;
		}

		private boolean filter(final ValueSolution theSolution) {
			// A pair is kept only when the expression's effective boolean value reports isTrue.
			return EvalUtil.ebv(mFilterCondition.evaluate(theSolution)).isTrue();
		}
	}
}
