/*
 * Iterates equality tuples from a reversed equality index compared by ID only, and implements
 * skipping by delegating the seek to the index reader.
 */
package com.selrobex.drasator.reasoning.equality;

import com.drasator.starrocks.readers.ReversedEqualityIndexReader;

public final class ReversedEqualityTupleIterator extends BaseEqualitySkippingIterator<ReversedEqualityIndexReader> {

    private final ReversedEqualityIndexReader mEqualityIndexReader;

    public ReversedEqualityTupleIterator(final ReversedEqualityIndexReader theEqualityIndexReader) {
        super(theEqualityIndexReader, EqualityTupleComparator.ID_ONLY);
        mEqualityIndexReader = theEqualityIndexReader;
    }

    @Override
    protected EqualityTuple computeSkipTo(final EqualityTuple theTarget) {

        //if we can skip, move to the next
        if (mEqualityIndexReader.skipTo(theTarget.getID(), theTarget.getCanonical())
            && hasNext()) {
            return next();
        }

        //otherwise we've run off the end
        return null;
    }
}
