/*
 * Scans one index in a given order for a pattern of three terms plus an optional context, copying
 * each matching quad's values into the batch columns of its variables. The constructor fills a
 * single reusable skip-target quad from constant terms and the known context, and decides whether
 * quads must be filtered for a variable that repeats across positions. next() fills batches of at
 * most 128 rows from the skipping iterator that createIndexIterator builds over the reader, and
 * keeps the latest sort-variable value in mSortCursorValue so scanning stops past mMaxBound. Skip
 * requests reach setSkipTarget, which writes one slot of that same quad and returns it.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.impl.IndexScanUtils;

import javax.annotation.Nullable;

public class IndexScanBatchOp extends AbstractScanBatchOp<Quad> {

	/**
	 * Pattern terms in scan position order; constant terms carry the name -1 (asserted below),
	 * while variables carry their column id.
	 */
	private final QueryTerm mFirstVar;

	private final QueryTerm mSecondVar;

	private final QueryTerm mThirdVar;

	/**
	 * Column ids of the positions; -1 means the position is constant and gets no output column.
	 */
	private final int mXVarName;

	private final int mYVarName;

	private final int mZVarName;

	/**
	 * True when a variable name occurs in two positions, so every quad must pass
	 * checkSameVarCondition.
	 */
	private final boolean mFilterSameVar;

	/**
	 * Reused for every skip to avoid allocation: x, y and z start at 0 and the context at -1;
	 * constants are written once below and variable slots are overwritten by setSkipTarget.
	 */
	private final MutableQuad mSkipTarget = Quads.mutable(0L, 0L, 0L, -1);

	public IndexScanBatchOp(BatchOpContext theExecutionContext,
	                        IndexOrder theOrder,
	                        int theSortKey,
	                        QueryTerm theFirst,
	                        QueryTerm theSecond,
	                        QueryTerm theThird,
	                        @Nullable QueryTerm theContext,
	                        QuadContexts theNamedGraphs) {
		super(theExecutionContext,
		      theOrder,
		      theSortKey,
		      IndexScanUtils.vars(theFirst, theSecond, theThird, theContext),
		      theContext,
		      theNamedGraphs);
		mFirstVar = theFirst;
		mSecondVar = theSecond;
		mThirdVar = theThird;

		mXVarName = mFirstVar.getName();
		mYVarName = mSecondVar.getName();
		mZVarName = mThirdVar.getName();

		// additional setup for skipping optimization, so that we do not need to reallocate the quad each time
		// AND so that we don't need to do this computation every time we're skipping
		if (theFirst.isConstant()) {
			assert mXVarName == -1 : "must be set to no_name";
			mSkipTarget.setX(theFirst.getIndex());
		}
		if (theSecond.isConstant()) {
			assert mYVarName == -1 : "must be set to no_name";
			mSkipTarget.setY(theSecond.getIndex());
		}
		if (theThird.isConstant()) {
			assert mZVarName == -1 : "must be set to no_name";
			mSkipTarget.setZ(theThird.getIndex());
		}

		// Names of -1 never count as a match. For example, the pattern ?a p ?a gives mXVarName ==
		// mZVarName and so true, while ?a ?b ?c with no context variable gives false.
		mFilterSameVar = (mXVarName != -1 && (mXVarName == mYVarName
		                                      || mXVarName == mZVarName
		                                      || (mCtxVarName != -1 && mXVarName == mCtxVarName)))
		                 || (mYVarName != -1 && (mYVarName == mZVarName || (mCtxVarName != -1 && mYVarName == mCtxVarName)))
		                 || (mZVarName != -1 && (mCtxVarName != -1 && mZVarName == mCtxVarName));

		// The skip mode is derived from the sort key and the terms, then validated against the
		// index order before any context is fixed below.
		ScanOperator.SkipBy aSkipBy = IndexScanUtils.determineSkipBy(theSortKey, mFirstVar, mSecondVar, mThirdVar, theContext);

		IndexScanUtils.checkSkippingWrtIndexOrder(aSkipBy,
		                                          mOrder,
		                                          mFirstVar,
		                                          mSecondVar,
		                                          mThirdVar,
		                                          mContextVar,
		                                          mNamedGraphs.included,
		                                          mContext.getExecutionContext());

		// CHECKSTYLE.OFF NestedIfDepth - tough to do better
		if (mOrder.isContextFirst() && aSkipBy != ScanOperator.SkipBy.NONE && aSkipBy != ScanOperator.SkipBy.C) {
			// can set the context in the skip ahead, as this is sorted by the context first
			if (mNamedGraphs.isSingleton()) {
				// With a context-first order and skipping on a non-context slot, the context
				// prefix of the skip target must be fixed; a single named graph is used directly.
				mSkipTarget.setContext(mNamedGraphs.included[0]);
			}
			else {
				// Otherwise the reader's single context is used, replaced by -1 when it is the
				// wildcard and the reader is empty.
				IndexReader reader = mContext.getExecutionContext().getReader();
				long singleContext = reader.getSingleContext();
				if (ID.isWildcard(singleContext) && reader.isEmpty()) {
					singleContext = -1;
				}
				mSkipTarget.setContext(singleContext);
			}
		}
		// A constant context term is applied last, so it overrides any context set above.
		if (mContextVar != null && mContextVar.isConstant()) {
			mSkipTarget.setContext(mContextVar.getIndex());
		}
		// CHECKSTYLE.ON
	}

	@Override
	public SolutionBatch next() {
		initIndexIterator();

		// A pending reset is applied on the next call rather than when requested.
		if (mLazyReset) {
			doReset();
		}

		// Starts at the last seen sort value, so it stays unchanged if no row updates it.
		long skipTarget = mSortCursorValue;

		// The previous call already passed the bound, so there is nothing left to return.
		if (skipTarget > mMaxBound) {
			return null;
		}

		// The request is capped at 128 rows; for example, a batch size of 1000 asks for 128 and 64
		// asks for 64, and the limiter's result is the actual cap.
		short maxSize = mLimiter.recordNext(mContext.batchSize() > 128 ? 128
		                                                               : (int) mContext.batchSize());

		SolutionBatch batch = mContext.acquireBatch(mVars);
		assert batch.getVariables().equals(mVars);

		// Only variable positions have columns; constant positions are skipped when copying.
		long[] fc = mXVarName != -1 ? batch.getRWColumn(mXVarName) : null;
		long[] sc = mYVarName != -1 ? batch.getRWColumn(mYVarName) : null;
		long[] tc = mZVarName != -1 ? batch.getRWColumn(mZVarName) : null;
		long[] cc = mCtxVarName != -1 ? batch.getRWColumn(mCtxVarName) : null;

		// Rows written so far; a filtered quad does not advance it, so its slot is reused by the
		// next quad.
		short outIdx = 0;
		while (outIdx < maxSize && mIter.hasNext()) {
			Quad q = mIter.next();

			if (mFilterSameVar && !checkSameVarCondition(q)) {
				continue;
			}

			if (fc != null) {
				assert fc.length >= maxSize;
				fc[outIdx] = q.getX();
				// Whichever position holds the sort variable records its current value as the new
				// cursor.
				if (mSortVar == mXVarName) {
					skipTarget = fc[outIdx];
				}
			}

			if (sc != null) {
				assert sc.length >= maxSize;
				sc[outIdx] = q.getY();
				if (mSortVar == mYVarName) {
					skipTarget = sc[outIdx];
				}
			}

			if (tc != null) {
				assert tc.length >= maxSize;
				tc[outIdx] = q.getZ();
				if (mSortVar == mZVarName) {
					skipTarget = tc[outIdx];
				}
			}

			if (cc != null) {
				assert cc.length >= maxSize;
				cc[outIdx] = q.getContext();
				if (mSortVar == mCtxVarName) {
					skipTarget = cc[outIdx];
				}
			}

			// A row past the bound is written but not counted, so it is dropped; the stored cursor
			// then exceeds the bound, and the next call returns null early.
			if (skipTarget > mMaxBound) {
				break;
			}

			outIdx++;
		}
		mSortCursorValue = skipTarget;
		// An empty batch goes back to the pool and the call returns null, so callers never see an
		// empty batch.
		if (outIdx == 0) {
			mContext.releaseBatch(batch);
			return null;
		}
		// Exposes only rows 0 to outIdx of the batch.
		batch.select((short) 0, outIdx);
		return batch;
	}

	@Override
	protected Quad setSkipTarget(int theVariable, long theTarget) {
		// Positions are checked in x, y, z, context order, and the first one whose name matches
		// gets the target.
		if (mXVarName == theVariable) {
			mSkipTarget.setX(theTarget);
		}
		else if (mYVarName == theVariable) {
			mSkipTarget.setY(theTarget);
		}
		else if (mZVarName == theVariable) {
			mSkipTarget.setZ(theTarget);
		}
		else if (mCtxVarName == theVariable) {
			mSkipTarget.setContext(theTarget);
		}
		else {
			throw new IllegalArgumentException("Variable " + theVariable + " not found in scan");
		}
		// The same mutable quad is returned on every call, so each call overwrites what the
		// previous one returned.
		return mSkipTarget;
	}

	@Override
	protected SkippingIterator<Quad> createIndexIterator() {
		QuadContexts aActiveGraphs = mNamedGraphs;
		if (mContextVar != null && mContextVar.isConstant()) {
			// A constant context narrows the graphs to that one; if the narrowed set is empty, the
			// scan yields nothing.
			aActiveGraphs = aActiveGraphs.singleton(mContextVar.getIndex());
			if (aActiveGraphs.isEmpty()) {
				return SkippingIterators.emptyIterator();
			}
		}
		else {
			assert mContextVar == null || mCtxVarName != -1 : "context variable must be set";
		}

		mContext.getExecutionContext().check();
		// Each position receives its term's getIndex, and the iterator is built without counts,
		// using CACHE_REUSE.
		return IteratorBuilder.create(mContext.getExecutionContext().getReader(),
		                              mOrder,
		                              IteratorBuilder.CountsRequired.No,
		                              ReadOptions.CACHE_REUSE,
		                              mContext.getExecutionContext().getMonitor())
		                      .first(mFirstVar.getIndex())
		                      .second(mSecondVar.getIndex())
		                      .third(mThirdVar.getIndex())
		                      .contexts(aActiveGraphs)
		                      .iterator();
	}

	/**
	 * Check if the current row fits same var condition, assumes that current selection
	 * is mapped to correct Variable
	 */
	protected final boolean checkSameVarCondition(long theX, long theY, long theZ, long theContext) {

		int fn = mXVarName;
		int sn = mYVarName;
		int tn = mZVarName;
		int cn = mCtxVarName;

		// CHECKSTYLE.OFF NestedIfDepth
		if (fn != -1) {
			assert !mFirstVar.isConstant() : "cannot be a constant";
			// Returns false at the first mismatch between positions that share a name; for
			// example, fn == tn with X = 5 and Z = 7 fails.
			if (fn == sn && theX != theY) {
				return false;
			}
			if (fn == tn && theX != theZ) {
				return false;
			}
			if (fn == cn && theX != theContext) {
				return false;
			}
		}
		if (sn != -1) {
			assert !mSecondVar.isConstant() : "cannot be a constant";
			if (sn == tn && theY != theZ) {
				return false;
			}
			if (sn == cn && theY != theContext) {
				return false;
			}
		}
		if (tn != -1) {
			assert !mThirdVar.isConstant() : "cannot be a constant";
			if (tn == cn && theZ != theContext) {
				return false;
			}
		}
		assert cn == -1 || !mContextVar.isConstant() : "cannot be a constant";
		// CHECKSTYLE.ON
		return true;
	}

	private boolean checkSameVarCondition(Quad q) {
		// Unpacks the quad for the value-based check above.
		return checkSameVarCondition(q.getX(), q.getY(), q.getZ(), q.getContext());
	}

	public final QueryTerm getSubject() {
		return mFirstVar;
	}

	public final QueryTerm getPredicate() {
		return mSecondVar;
	}

	public final QueryTerm getObject() {
		return mThirdVar;
	}

	@Override
	public void accept(BatchOperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		// The context appears only when a context term exists.
		return "IndexScanBatch(order=" + mOrder + ", first="
		       + mFirstVar + ", second=" + mSecondVar + ", third=" + mThirdVar +
		       (mContextVar != null ? ", context=" + mContextVar : "") + ")";
	}
}
