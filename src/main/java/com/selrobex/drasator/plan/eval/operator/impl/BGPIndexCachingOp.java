/*
 * Operator that returns no solutions of its own. On computeNext it stores everything from its
 * input operator in the BGP index cache under the given signature, with solution length and sort
 * key, and then signals end of data. Visitors are passed on to the input operator, and its
 * variables are those of the input. Two instances are equal when they share both cache and
 * signature.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.index.BGPIndexCache;
import com.selrobex.drasator.plan.index.Signature;

import java.io.IOException;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;

/**
 * <p>Consumes the input and adds it to the BGPIndexCache</p>
 *
 */
final class BGPIndexCachingOp extends AbstractOperator {

    private final Operator mSolutions;
    private final BGPIndexCache mBGPIndexCache;
    private final Signature mSignature;
    private final int mLength;
    private final int mSortKey;

    BGPIndexCachingOp(final BGPIndexCache theBGPIndexCache,
                      final Signature theSignature,
                      final Operator theSolutions,
                      final int theSolutionLength,
                      final int theSortKey) {

        super(null, SortType.by(theSortKey));
        mSolutions = theSolutions;
        mBGPIndexCache = theBGPIndexCache;
        mSignature = theSignature;
        mLength = theSolutionLength;
        mSortKey = theSortKey;
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        mSolutions.accept(theVisitor);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Do nothing if we're in the cache (sanity check, just to be safe)
        if (mBGPIndexCache.get(mSignature) == null) {
            try {
                mBGPIndexCache.add(mSignature, mSolutions, mLength, mSortKey);
            }
            catch(IOException | IndexException e) {
                // Cache and index failures are wrapped as OperatorException.
                throw new OperatorException(e);
            }
        }

        return endOfData();
    }

    @Override
    public Set<Integer> getVars() {
        return mSolutions.getVars();
    }

    @Override
    protected void performReset() throws OperatorException {
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals, so the two stay consistent.
        return Objects.hashCode(mBGPIndexCache, mSignature);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        BGPIndexCachingOp other = (BGPIndexCachingOp) obj;

        return Objects.equal(mBGPIndexCache, other.mBGPIndexCache) && Objects.equal(mSignature, other.mSignature);
    }
}
