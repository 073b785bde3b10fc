/*
 * Base of the batch operators that read one index through a skipping iterator. The iterator is
 * built on the first skip, or when a subclass calls initIndexIterator, and it is closed on close.
 * reset does not restart the scan at once: it records the new upper bound and marks a reset as
 * pending, and the next skip decides, from the furthest sort value reached, whether to go on
 * forward or start over.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;

import java.util.Set;

/**
 * Base of the batch operators scanning an index: holds the iterator over the index (created on first use), the sort
 * variable and the position reached in it, and implements skip and (lazy) reset over the iterator.
 *
 * @param <T> the kind of the entries of the index
 */
public abstract class AbstractScanBatchOp<T> extends AbstractBatchOperator {

	protected final IndexOrder mOrder;

	/**
	 * The variable the solutions are sorted by, or -1.
	 */
	protected final int mSortVar;

	protected final Set<Integer> mVars;

	/**
	 * The context term of the scan, or null.
	 */
	protected final QueryTerm mContextVar;

	/**
	 * The name of the context variable, or -1.
	 */
	protected final int mCtxVarName;

	protected final QuadContexts mNamedGraphs;

	protected final BatchSizeLimiter mLimiter = new BatchSizeLimiter();

	/**
	 * The iterator over the index, created on first use.
	 */
	protected SkippingIterator<T> mIter;

	/**
	 * The value of the sort variable of the last row given (or skipped to).
	 */
	protected long mSortCursorValue = Long.MIN_VALUE;

	/**
	 * The largest value of the sort variable to give.
	 */
	protected long mMaxBound = Long.MAX_VALUE;

	/**
	 * Whether a reset was requested that was not done yet: it is done by the next call to next, or by a skip that
	 * cannot move forward from the current position.
	 */
	protected boolean mLazyReset = false;

	protected AbstractScanBatchOp(final BatchOpContext theContext,
	                              final IndexOrder theOrder,
	                              final int theSortKey,
	                              final Set<Integer> theVars,
	                              final QueryTerm theContextVar,
	                              final QuadContexts theNamedGraphs) {
		super(theContext);
		mOrder = theOrder;
		mSortVar = theSortKey;
		mVars = theVars;
		mContextVar = theContextVar;
		// -1 marks a scan with no context term, just as it marks no sort variable in mSortVar.
		mCtxVarName = theContextVar == null ? -1 : theContextVar.getName();
		mNamedGraphs = theNamedGraphs;
	}

	/**
	 * @return a new iterator over the entries of the index that the scan reads
	 */
	protected abstract SkippingIterator<T> createIndexIterator();

	/**
	 * @param theVariable the variable to skip by
	 * @param theTarget   the value to skip to
	 * @return the entry to skip the iterator to
	 */
	protected abstract T setSkipTarget(int theVariable, long theTarget);

	/**
	 * Creates the iterator over the index, if not done yet.
	 */
	protected final void initIndexIterator() {
		if (mIter == null) {
			mIter = createIndexIterator();
		}
	}

	/**
	 * Starts the scan over.
	 */
	protected final void doReset() {
		mLazyReset = false;
		mSortCursorValue = Long.MIN_VALUE;
		if (mIter != null) {
			mIter.reset();
		}
	}

	public IndexOrder getOrder() {
		return mOrder;
	}

	public QueryTerm getContextVar() {
		return mContextVar;
	}

	@Override
	public Set<Integer> getVars() {
		return mVars;
	}

	@Override
	public Set<Integer> getBoundVars() {
		return mVars;
	}

	@Override
	public SortType getSortType() {
		return mSortVar == -1 ? SortType.UNSORTED : SortType.by(mSortVar);
	}

	@Override
	public boolean skip(final int theVariable, final long theValue) {
		// The iterator is needed for skipTo below; creating it first also means a pending reset
		// restarts a real iterator.
		initIndexIterator();
		mLimiter.recordSkip();

		if (mLazyReset) {
			// the scan can go on from where it is when the target is ahead of it
			if (mSortCursorValue == Long.MIN_VALUE || mSortCursorValue >= theValue) {
				doReset();
			}
			mLazyReset = false;
		}

		// Without a pending reset the cursor only moves forward: a skip to 30 from cursor 50
		// leaves it at 50.
		mSortCursorValue = Math.max(mSortCursorValue, theValue);
		// A target past the bound given to reset, such as 101 with bound 100, returns false
		// without touching the iterator, after the cursor has already moved.
		if (theValue > mMaxBound) {
			return false;
		}

		return mIter.skipTo(setSkipTarget(theVariable, theValue));
	}

	@Override
	public void reset(final long theInclusiveBound) {
		mLimiter.recordReset();
		// The reset is only recorded here; the restart waits for the next skip, or for the
		// subclass's next, as mLazyReset describes.
		mMaxBound = theInclusiveBound;
		mLazyReset = true;
	}

	@Override
	public void close() {
		if (mIter != null) {
			mIter.close();
			// The field is nulled so that a later skip builds a new iterator instead of using the
			// closed one.
			mIter = null;
		}
		super.close();
	}
}
