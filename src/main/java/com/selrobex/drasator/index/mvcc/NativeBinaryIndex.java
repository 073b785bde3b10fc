/*
 * Exposes one binary ordering of the native database as a BinaryIndex. Counting, iteration and
 * disposal come from the generic NativeCountIndex base. The element comparator comes from the
 * native BinaryOrder given at construction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.drasator.starrocks.index.BinaryOrder;

import java.util.Comparator;

public class NativeBinaryIndex extends NativeCountIndex<BinaryCount> implements BinaryIndex {

    /**
     * Kept only to supply the comparator; reads go through the inherited native index.
     */
    private final BinaryOrder mNativeOrder;

    NativeBinaryIndex(final Txn theReadingTxn, final com.drasator.starrocks.index.NativeCountIndex<BinaryCount> theIdx, final IndexOrder theIndexOrder, final BinaryOrder theNativeOrder) {
        super(theReadingTxn, theIdx, theIndexOrder);
        mNativeOrder = theNativeOrder;
    }

    @Override
    public long count(final BinaryCount theElement, final CancelCheck theCheck) {
        return super.count(theElement, theCheck);
    }

    @Override
    public Comparator<BinaryCount> comparator() {
        // The comparator depends on which BinaryOrder this view was built for, so two binary
        // indexes over different orders sort the same elements differently.
        return mNativeOrder.comparator();
    }
}
