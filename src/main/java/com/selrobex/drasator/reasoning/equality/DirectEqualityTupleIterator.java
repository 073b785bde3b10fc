/*
 * Iterates equality tuples from a direct equality index reader in id-only order, with skipping
 * handed to the reader's own skipTo instead of stepping through tuples one at a time.
 */
package com.selrobex.drasator.reasoning.equality;

import com.drasator.starrocks.readers.DirectEqualityIndexReader;

public final class DirectEqualityTupleIterator extends BaseEqualitySkippingIterator<DirectEqualityIndexReader> {
    private final DirectEqualityIndexReader mEqualityIndexReader;

    public DirectEqualityTupleIterator(final DirectEqualityIndexReader theEqualityIndexReader) {
        super(theEqualityIndexReader, EqualityTupleComparator.ID_ONLY);
        mEqualityIndexReader = theEqualityIndexReader;
    }

    @Override
    protected EqualityTuple computeSkipTo(final EqualityTuple theTarget) {
        // A failed reader skip ends the skip with null; otherwise the result is whatever tuple the
        // iterator yields next after the reader has moved.
        if (!mEqualityIndexReader.skipTo(theTarget.getID())) {
            return null;
        }

        return hasNext() ? next() : null;
    }
}
