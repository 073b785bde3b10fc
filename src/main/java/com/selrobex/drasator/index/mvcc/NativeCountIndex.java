/*
 * Adapts a native count index to the NaryCountIndex interface, binding every read to the
 * transaction given at construction. Counting, containment and all three iterator overloads
 * delegate to the native index with that transaction. The shorter overloads funnel into the
 * four-argument form and pass null for any bound they lack. IOExceptions from opening a native
 * reader are rethrown as DrasatorException.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.NaryCountIndex;
import com.selrobex.drasator.index.ReadOptions;

import java.io.IOException;

public abstract class NativeCountIndex<C extends IndexCount> implements NaryCountIndex<C> {

    /**
     * Package-visible and final, so subclasses such as the context index read with the same
     * transaction as the inherited methods.
     */
    final Txn readingTxn;
    private final IndexOrder mIndexOrder;
    /**
     * Shared with subclasses. dispose passes straight to it, so disposing this view disposes the
     * native index object it holds.
     */
    protected final com.drasator.starrocks.index.NativeCountIndex<C> idx;

    NativeCountIndex(final Txn theReadingTxn,
                     final com.drasator.starrocks.index.NativeCountIndex<C> theIdx,
                     final IndexOrder theIndexOrder) {
        idx = theIdx;
        readingTxn = theReadingTxn;
        mIndexOrder = theIndexOrder;
    }

    @Override
    public long count(final C theElement, final CancelCheck theCheck) {
        return idx.count(theElement, readingTxn, theCheck);
    }

    @Override
    public boolean contains(final C theElement, final CancelCheck theCheck) {
        // Containment is count > 0, so a count of 0 gives false and a count of 3 gives true.
        return count(theElement, theCheck) > 0;
    }

    @Override
    public SkippingIterator<C> iterator(final ReadOptions theOpts, final CancelCheck theCheck) {
        // Both bounds are passed as null.
        return iterator(null, null, theOpts, theCheck);
    }

    @Override
    public SkippingIterator<C> iterator(final C theBegin, final ReadOptions theOpts, final CancelCheck theCheck) {
        // Only the end bound is passed as null.
        return iterator(theBegin, null, theOpts, theCheck);
    }

    @Override
    public SkippingIterator<C> iterator(final C theBegin, final C theEnd, final ReadOptions theOpts, final CancelCheck theCheck) {
        try {
            // The ReadOptions are converted to native options for each reader. Each call opens a
            // new reader at the reading transaction.
            return idx.newReader(theBegin, theEnd, readingTxn, theOpts.nativeOptions(), theCheck);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public IndexOrder order() {
        return mIndexOrder;
    }

    @Override
    public void dispose() {
        idx.dispose();
    }
}
