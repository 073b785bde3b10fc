package com.selrobex.drasator.index;

import com.carrotsearch.hppc.ObjectLongHashMap;
import com.carrotsearch.hppc.ObjectLongMap;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.ArrayIterator;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.rdf.rio.RDFStatementHandler;
import com.selrobex.common.rdf.rio.RDFStatementList;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.io.RDFHandlerException;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * An implementation of an {@link RDFStatementHandler} that receives a set of statements from the parser and
 * handles them in the appropriate manner such that they are stored in the index.
 */
public class IndexUpdaterHandler implements RDFStatementHandler {

    /**
     * The underlying loader
     */
    private final IndexUpdater<Quad> mUpdater;

    /**
     * The current dictionary being used to store new values.
     */
    private final ValueMapper mDict;

    /**
     * Checked once per statement, before the statement is mapped.
     */
    private final CancelCheck mCheck;

    /**
     * Holds at most 1,000 entries and never evicts. Because a missing key reads as 0, a resource
     * whose id is 0 is looked up in the dictionary every time.
     */
    private final ObjectLongMap<Resource> mLocalCache;

    /**
     * add reports true once the buffer is full, and that is the signal to flush it into the
     * updater.
     */
    private final BufferList<Quad> mQuads;

    /**
     * Create a new statement handler from the underlying index loader
     *
     * @param theLoader the updater receiving the quads
     */
    IndexUpdaterHandler(IndexUpdater<Quad> theLoader, ValueMapper theDict, int estimatedSize, CancelCheck theCheck) {
        mUpdater = theLoader;
        mDict = theDict;
        mCheck = theCheck;
        mLocalCache = new ObjectLongHashMap<>();
        mQuads = BufferLists.limitedWithExpectedSize(estimatedSize);
    }

    @Override
    public void handleStatements(final RDFStatementList theList) throws RDFHandlerException {
        // Only the first size() entries of the statement array are read.
        handleStatements(new ArrayIterator(theList.statements(), 0, theList.size()), theList.getContext());
    }

    void handleStatements(final Iterator<Statement> theStatements, final Resource theResource) throws RDFHandlerException {
        try {
            // A null list context means each statement's own context is used. Otherwise the list
            // context replaces every statement's context.
            final boolean useStmtContext = theResource == null;

            Resource prevSubj = null;
            Resource prevContext = null;

            long s = 0;
            // still need to add to the dict the stmt context if there is one
            long c = mapWithCache(theResource);

            while (theStatements.hasNext()) {

                mCheck.check();

                final Statement aStatement = theStatements.next();

                // if the subject is an embedded statement, apply the list's context to it
                Resource newSubj = aStatement.subject();

                // Reference comparison: only a run of the same subject instance skips the
                // dictionary. prevSubj holds the subject after the list context is applied, so a
                // rewritten embedded subject is mapped again on the next statement.
                if (prevSubj != newSubj) {
                    if (!useStmtContext && newSubj instanceof Statement) {
                        newSubj = Statements.APPLY_CONTEXT.apply((Statement) newSubj, theResource);
                    }

                    prevSubj = newSubj;
                    s = mDict.add(prevSubj);
                }

                // predicates repeat often, so they go through the local cache
                final long p = mapWithCache(aStatement.predicate());

                // Objects bypass the local cache and always go to the dictionary.
                final long o = mDict.add(aStatement.object());

                // The context is remapped only when the statement's context instance changes.
                if (useStmtContext) {
                    Resource newContext = aStatement.context();
                    if (newContext != prevContext) {
                        prevContext = newContext;
                        c = mapWithCache(newContext);
                    }
                }

                // The buffer is cleared in finally, so if values throws, that batch is discarded
                // rather than retried.
                if (mQuads.add(Quads.create(s, p, o, c))) {
                    try {
                        mUpdater.values(mQuads);
                    }
                    finally {
                        mQuads.clear();
                    }
                }
            }
        }
        catch (IndexException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public void finish() throws RDFHandlerException {
        // The final partial batch must be flushed before finish, or those quads are lost.
        try {
            if (!mQuads.isEmpty()) {
                mUpdater.values(mQuads);
                mQuads.clear();
            }

            mUpdater.finish();
        }
        catch (IndexException e) {
            throw new RDFHandlerException(e);
        }
    }

    @Override
    public String toString() {
        return "IndexUpdaterHandler{" +
               "mUpdater=" + mUpdater +
               '}';
    }

    /**
     * A mapping cache that allows commonly mapped values to be cached locally (e.g., graphs or context for quads) in a non-blocking manner for the lifetime of this handler/updater.
     * <p>
     * Since this is only used for non-unique values, (e.g., like graph ids used in quads) we can cut down on the number of calls to the dictionary during updates.
     *
     * @param theResource the resource to map
     * @return the id of the resource, or -1 for {@code null} or the default context
     */
    private long mapWithCache(final Resource theResource) {

        // Null and the default context both map to -1 without touching the dictionary or the
        // cache.
        if (theResource == null || theResource.equals(Contexts.DEFAULT)) {
            return -1;
        } else {

            long aID = mLocalCache.get(theResource);

            if (aID == 0) {
                // not in the cache
                aID = mDict.add(theResource);

                // Once 1,000 resources are cached, any new resource goes to the dictionary on
                // every call.
                if (mLocalCache.size() < 1_000) {
                    mLocalCache.put(theResource, aID);
                }
            }

            return aID;
        }
    }

    public static class Factory implements RDFStatementHandler.Factory {

        /**
         * Supplies the updater for each created handler
         */
        private final Supplier<IndexUpdater<Quad>> mUpdaterSupply;

        private final ValueMapper mDict;

        private final int mEstimatedSize;

        private final CancelCheck mCheck;

        /**
         * Every handler this factory creates shares this single updater.
         */
        public Factory(final IndexUpdater<Quad> theLoader, ValueMapper theDict, int estimatedSize, CancelCheck theCancellationPoint) {
            mUpdaterSupply = () -> theLoader;
            mDict = theDict;
            mEstimatedSize = estimatedSize;
            mCheck = theCancellationPoint;
        }

        /**
         * The supplier is called once per created handler.
         */
        public Factory(final Supplier<IndexUpdater<Quad>> theLoaderSupply, ValueMapper theDict, int estimatedSize, CancelCheck theCancellationPoint) {
            mUpdaterSupply = theLoaderSupply;
            mDict = theDict;
            mEstimatedSize = estimatedSize;
            mCheck = theCancellationPoint;
        }

        @Override
        public RDFStatementHandler create() {
            // Each handler gets its own quad buffer and resource cache. Only the dictionary and
            // cancel check are shared.
            return new IndexUpdaterHandler(mUpdaterSupply.get(), mDict, mEstimatedSize, mCheck);
        }
    }
}
