/*
 * Connects to a NativeIndex under a chosen isolation level. Snapshot data for a transaction comes
 * from the index's newIndexData, so a missing native database fails there. Writers are
 * NativeIndexWriters that may be opened only inside a transaction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.IsolationLevel;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.SimpleIndexState;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexListener;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TripleCountLimit;

import shadow.com.google.common.google.common.base.Preconditions;

public class NativeIndexConnection extends MvccIndexConnection<NativeIndex> {

    NativeIndexConnection(NativeIndex theIndex, TransactionOracle theTxnOracle, IsolationLevel readLevel) {
        super(theIndex, theTxnOracle, readLevel);
    }

    @Override
    protected MvccIndexData snapshotIndexData(Txn theTxn) throws IndexException {
        return getIndex().newIndexData(theTxn);
    }

    @Override
    protected MvccIndexWriter createWriter(SimpleIndexState idxState, IndexListener<Quad> idxListener) {
        // Throws IllegalStateException outside a transaction. The writer gets the index's
        // TripleCountLimit option and this connection's transaction cancel check.
        Preconditions.checkState(isInTransaction(), "Cannot open a writer if connection is not in a transaction!");
        return new NativeIndexWriter(this, idxState, mIndex.getOptions().get(TripleCountLimit.CONFIG_OPTION), mTxCancelCheck, idxListener);
    }
}
