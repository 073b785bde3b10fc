/*
 * Puts a per-transaction cache in front of the ternary-backed single-context lookup. The value is
 * read from the shared cache under the reading transaction, computed by the superclass only on a
 * miss, and then stored for that transaction; dirtyCache marks a dirty point at the same
 * transaction.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.ManagesCache;
import com.selrobex.drasator.index.TernaryBackedContextIndex;

import java.io.IOException;

/**
 * <p>The native version of the {@link TernaryBackedContextIndex}.
 */
public class NativeTernaryBackedContextIndex extends TernaryBackedContextIndex implements ManagesCache {

	private final Txn readingTxn;

    private final MvccValueCache<Long> singleContextCache;

    NativeTernaryBackedContextIndex(final NativeTernaryIndex theTernaryIndex,
                                    final MvccValueCache<Long> theSingleContextCache,
                                    final Txn theTxn,
                                    final String theName) {

		super(theTernaryIndex, theName);

		readingTxn = theTxn;
		singleContextCache = theSingleContextCache;
	}


    @Override
    public long getSingleContext(final CancelCheck theCheck) {
        // Example: a first call on transaction T misses, computes the context through the
        // superclass and stores it under T; a second call on T returns the stored value without
        // recomputing it.
        try {
            Long ctx = singleContextCache.get(readingTxn);
            if (null != ctx) {
                return ctx;
            }

            long dirCtx = super.getSingleContext(theCheck);

            singleContextCache.set(readingTxn, dirCtx);

            return dirCtx;
        }
        catch (IOException ioe) {
            // Cache I/O failures surface as an unchecked DrasatorException.
            throw new DrasatorException(ioe);
        }
    }

    @Override
    public void dirtyCache() {
        try {
            singleContextCache.markDirtyPoint(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
