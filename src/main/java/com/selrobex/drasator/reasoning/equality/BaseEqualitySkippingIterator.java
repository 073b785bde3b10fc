/*
 * Wraps an equality index reader as a skipping iterator of equality tuples. Each successful
 * advance of the reader yields a new tuple holding the reader's current id and canonical value,
 * and iteration ends once the reader reports no further rows. Reset rewinds the reader, and close
 * disposes it after the superclass has closed.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.drasator.starrocks.readers.EqualityIndexReader;

import java.util.Comparator;

abstract class BaseEqualitySkippingIterator<R extends EqualityIndexReader> extends
        AbstractSkippingIterator<EqualityTuple> {

    private final R mEqualityIndexReader;

    public BaseEqualitySkippingIterator(R theEqualityIndexReader,
            Comparator<EqualityTuple> theComparator) {
        super(theComparator);
        mEqualityIndexReader = theEqualityIndexReader;
    }

    protected EqualityTuple initTuple() {
        // The zero arguments are overwritten at once by the reader's id and canonical value.
        MutableEqualityTuple mEqualityTuple = EqualityTuples.mutable(0, 0);
        mEqualityTuple.setID(mEqualityIndexReader.getId());
        mEqualityTuple.setCanonical(mEqualityIndexReader.getCanonical());
        return mEqualityTuple;
    }

    @Override
    protected EqualityTuple computeNext() {
        // Cursor is initially positioned before the first element
        if (mEqualityIndexReader.next()) {
            return initTuple();
        }
        return endOfData();
    }

    @Override
    protected void performReset() {
        mEqualityIndexReader.reset();
    }

    @Override
    public final void close() throws RuntimeException {
        super.close();
        // The reader is disposed only after super.close() has run.
        mEqualityIndexReader.dispose();
    }
}
