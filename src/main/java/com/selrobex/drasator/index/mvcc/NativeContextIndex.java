/*
 * Serves the context index from a native count index over contexts, read as of one transaction.
 * Besides the inherited count and iteration, it answers whether the data holds exactly one
 * context. That answer is stored in an MVCC value cache shared with the other index views, and
 * callers can mark the cache dirty. sum reports the number of stored contexts through the native
 * index size.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexComparators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.ManagesCache;
import com.drasator.starrocks.index.NativeReader;

import java.io.IOException;
import java.util.Comparator;

public class NativeContextIndex extends NativeCountIndex<ContextCount> implements ContextIndex, ManagesCache {

    private final MvccValueCache<Long> singleContextCache;

    NativeContextIndex(final Txn theTxn, final com.drasator.starrocks.index.NativeCountIndex<ContextCount> theNativeIndex, final MvccValueCache<Long> theSingleContextCache) {
        super(theTxn, theNativeIndex, IndexOrder.C);
        singleContextCache = theSingleContextCache;
    }

    @Override
    public long getSingleContext(final CancelCheck theCheck) {
        try {
            // A cached value for this transaction is returned directly, including a cached -2, so
            // the native reader below is opened only on a cache miss.
            final Long ctx = singleContextCache.get(readingTxn);

            if (ctx != null) {
                return ctx;
            }

            final long dirCtx;

            // -2 marks that there is no single context (none or several)
            try (final NativeReader<ContextCount> aReader = idx.newReader(readingTxn, theCheck)) {

                // At most two entries are read. Exactly one entry yields its context, while zero
                // entries or a second entry yields -2. For example, contexts {7} give 7 and
                // contexts {7, 9} give -2.
                if (aReader.hasNext()) {
                    final ContextCount aNext = aReader.next();
                    if (!aReader.hasNext()) {
                        dirCtx = aNext.getContext();
                    } else {
                        dirCtx = -2L;
                    }
                } else {
                    dirCtx = -2L;
                }
            }

            // Both outcomes are cached for the reading transaction, so a -2 answer is remembered
            // just like a real context id.
            singleContextCache.set(readingTxn, dirCtx);

            return dirCtx;
        } catch (IOException ioe) {
            throw new DrasatorException(ioe);
        }
    }

    @Override
    public void dirtyCache() {
        try {
            // Invalidation is delegated to the shared cache at this view's reading transaction. IO
            // failures are rethrown unchecked as DrasatorException.
            singleContextCache.markDirtyPoint(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }

    @Override
    public Comparator<ContextCount> comparator() {
        return IndexComparators.Contexts.get();
    }

    @Override
    public long sum(final CancelCheck theCheck) {
        try {
            // Cancellation is checked once before the lookup. The result is the native index size
            // at the reading transaction, not a sum of per-context counts.
            theCheck.check();
            return idx.size(readingTxn);
        } catch (IOException theE) {
            throw new DrasatorException(theE);
        }
    }
}
