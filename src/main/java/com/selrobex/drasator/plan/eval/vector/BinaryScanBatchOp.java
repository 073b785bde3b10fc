/*
 * Scans a two-position index that has no counts and emits solution batches whose columns are the
 * first term, the second term and an optional context. The public constructor picks which query
 * terms fill the first and second positions for the index order. The private constructor seeds a
 * shared skip target with every constant term and decides whether rows must be filtered when one
 * variable repeats. next() fills up to 128 rows per call, records the sort variable's last value
 * in mSortCursorValue and stops once that value passes mMaxBound. createIndexIterator builds the
 * iterator, and setSkipTarget rewrites one position of the shared skip target.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.impl.BinaryIndexScan;
import com.selrobex.drasator.plan.eval.operator.impl.IndexScanUtils;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Leaf scan in batched mode over a binary index without counts.
 * Output columns are in the order: first, second, optional context.
 */
public class BinaryScanBatchOp extends AbstractScanBatchOp<BinaryCount> {

    private final QueryTerm mFirstVar;
    private final QueryTerm mSecondVar;

    protected final int mXVarName;
    protected final int mYVarName;

    private final boolean mFilterSameVar;

    /**
     * Single mutable instance reused by every skip; constant positions are set once in the
     * constructor and variable positions are overwritten by setSkipTarget, so earlier values in
     * other positions persist.
     */
    private final MutableBinaryCount mSkipTarget = BinaryCounts.mutable(0, 0, 0);

    public BinaryScanBatchOp(BatchOpContext theExecutionContext,
                             IndexOrder theOrder,
                             int theSortKey,
                             QueryTerm theSubject,
                             QueryTerm thePredicate,
                             QueryTerm theObject,
                             QueryTerm theContext,
                             QuadContexts theNamedGraphs) {
        // Uses BinaryIndexScan.getQueryTerm to map subject, predicate and object to index
        // positions 1 and 2 for this order; the private constructor's theSubject and theObject
        // parameters therefore receive the first and second terms, not literally subject and
        // object.
        this(theExecutionContext, theOrder, theSortKey,
             BinaryIndexScan.getQueryTerm(1, theOrder, theSubject, thePredicate, theObject),
             BinaryIndexScan.getQueryTerm(2, theOrder, theSubject, thePredicate, theObject),
             theContext,
             theNamedGraphs);
    }

    private BinaryScanBatchOp(BatchOpContext theExecutionContext,
                              IndexOrder theOrder,
                              int theSortKey,
                              QueryTerm theSubject,
                              QueryTerm theObject,
                              QueryTerm theContext,
                              QuadContexts theNamedGraphs) {
        super(theExecutionContext,
              theOrder,
              theSortKey,
              IndexScanUtils.vars(theSubject, theObject, theContext),
              theContext,
              theNamedGraphs);

        // mContextVar is assigned by the superclass call above; Guava's checkState throws
        // IllegalStateException when it disagrees with the included named graphs.
        Preconditions.checkState(PlanUtil.isContextConsistentWithNamedGraphs(mContextVar, theNamedGraphs.included), "context variable value and the set of named graphs are not consistent.");

        mFirstVar = theSubject;
        mSecondVar = theObject;

        mXVarName = mFirstVar.getName();
        mYVarName = mSecondVar.getName();

        // A constant term has name -1 (asserted), so it gets no output column; its index goes into
        // the skip target so that skipping keeps this position fixed.
        if (mFirstVar.isConstant()) {
            assert mXVarName == -1;
            mSkipTarget.setX(mFirstVar.getIndex());
        }
        if (mSecondVar.isConstant()) {
            assert mYVarName == -1;
            mSkipTarget.setY(mSecondVar.getIndex());
        }
        if (mContextVar != null && mContextVar.isConstant()) {
            assert mCtxVarName == -1;
            mSkipTarget.setContext(mContextVar.getIndex());
        }

        // rows must be filtered when the same variable occurs in more than one position
        this.mFilterSameVar = (mXVarName != -1 && (mXVarName == mYVarName || (mCtxVarName != -1 && mXVarName == mCtxVarName)))
                              || (mYVarName != -1 && mCtxVarName != -1 && mYVarName == mCtxVarName);
    }

    @Override
    public SolutionBatch next() {

        initIndexIterator();

        if (mLazyReset) {
            doReset();
        }

        // Resumes from the sort value reached by the previous call; if that is already past
        // mMaxBound, it returns null before acquiring a batch.
        long skipTarget = mSortCursorValue;
        if (skipTarget > mMaxBound) {
            return null;
        }

        // Requests at most 128 rows, e.g. a batch size of 1000 asks for 128 and a batch size of 50
        // asks for 50; the limiter may return fewer.
        final short maxSize = mLimiter.recordNext(mContext.batchSize() > 128 ? 128 : (int) mContext.batchSize());

        SolutionBatch batch = mContext.acquireBatch(mVars);
        assert batch.getVariables().equals(mVars) : "invalid batch variable ordering";

        // Only variable positions get a writable column; a null array means that position is a
        // constant and is not emitted.
        long[] fc = mXVarName != -1 ? batch.getRWColumn(mXVarName) : null;
        long[] sc = mYVarName != -1 ? batch.getRWColumn(mYVarName) : null;
        long[] cc = mCtxVarName != -1 ? batch.getRWColumn(mCtxVarName) : null;

        short outIdx = 0;
        while (outIdx < maxSize && mIter.hasNext()) {
            BinaryCount q = mIter.next();
            // A rejected row leaves outIdx and skipTarget unchanged, so the next row overwrites
            // nothing useful and the loop simply continues.
            if (mFilterSameVar && !checkSameVarCondition(q)) {
                continue;
            }

            if (fc != null) {
                assert fc.length >= maxSize : "array not from the batch";
                fc[outIdx] = q.getX();
                if (mSortVar == mXVarName) {
                    skipTarget = fc[outIdx];
                }
            }
            if (sc != null) {
                assert sc.length >= maxSize : "array not from the batch";
                sc[outIdx] = q.getY();
                if (mSortVar == mYVarName) {
                    skipTarget = sc[outIdx];
                }
            }
            if (cc != null) {
                assert cc.length >= maxSize : "array not from the batch";
                cc[outIdx] = q.getContext();
                if (mSortVar == mCtxVarName) {
                    skipTarget = cc[outIdx];
                }
            }

            // The row past the bound is already written to slot outIdx but is not counted, so the
            // selection excludes it; e.g. with mMaxBound 50 and sort values 48, 49, 51 the batch
            // keeps two rows, and the saved cursor 51 makes the next call return null.
            if (skipTarget > mMaxBound) {
                break;
            }

            outIdx++;
        }
        // If the sort variable matches no column, the cursor keeps its previous value.
        mSortCursorValue = skipTarget;

        // Nothing was emitted, so the batch goes back to the context pool instead of being
        // returned empty.
        if (outIdx == 0) {
            mContext.releaseBatch(batch);
            return null;
        }

        batch.select((short) 0, outIdx);

        return batch;
    }

    @Override
    protected SkippingIterator<BinaryCount> createIndexIterator() {
        IndexReader reader = mContext.getExecutionContext().getReader();

        // Throws IllegalStateException when the reader's orders contain mOrder; per the message,
        // only the count-free case is handled.
        Preconditions.checkState(!reader.getOrders().contains(mOrder), "only supported without counts");

        IteratorBuilder<BinaryCount> aBuilder = IteratorBuilder.create(reader, mOrder,
                                                                       IteratorBuilder.CountsRequired.No,
                                                                       ReadOptions.CACHE_REUSE,
                                                                       mContext.getExecutionContext().getMonitor());

        // For orders listed in REVERTED_INDEXES, the two term indexes are passed to the builder in
        // swapped order.
        if (BinaryIndexScan.REVERTED_INDEXES.contains(mOrder)) {
            aBuilder.first(mSecondVar.getIndex()).second(mFirstVar.getIndex());
        }
        else {
            aBuilder.first(mFirstVar.getIndex()).second(mSecondVar.getIndex());
        }

        aBuilder.contexts(mNamedGraphs);

        return aBuilder.iterator();
    }

    @Override
    protected BinaryCount setSkipTarget(int variable, long target) {
        if (mXVarName == variable) {
            mSkipTarget.setX(target);
        }
        else if (mYVarName == variable) {
            mSkipTarget.setY(target);
        }
        else if (mCtxVarName == variable) {
            mSkipTarget.setContext(target);
        }
        else {
            throw new IllegalArgumentException("Variable " + variable + " not found in scan");
        }

        return mSkipTarget;
    }

    /**
     * Returns false when two positions share a variable name but carry different values; e.g. with
     * first and context both bound to variable 3, the row (5, 7, 5) passes and (5, 7, 6) fails.
     * The -1 guards keep constant positions from being compared.
     */
    protected boolean checkSameVarCondition(long x, long y, long ctx) {
        int fn = mXVarName;
        int sn = mYVarName;
        int cn = mCtxVarName;
        if (fn != -1) {
            assert !mFirstVar.isConstant() : "cannot be a constant";
            if (fn == sn && x != y) {
                return false;
            }
            if (fn == cn && x != ctx) {
                return false;
            }
        }
        if (sn != -1) {
            assert !mSecondVar.isConstant() : "cannot be a constant";
            if (sn == cn && y != ctx) {
                return false;
            }
        }
        assert cn == -1 || !mContextVar.isConstant() : "cannot be a constant";
        return true;
    }

    private boolean checkSameVarCondition(BinaryCount q) {
        return checkSameVarCondition(q.getX(), q.getY(), q.getContext());
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The context part appears only when a context term exists.
        return "BinaryScanBatch(order=" +
               mOrder +
               ", first=" + mFirstVar +
               ", second=" + mSecondVar +
               ((mContextVar != null) ? ", context=" + mContextVar : "") + ")";
    }

}
