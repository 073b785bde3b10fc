package com.selrobex.drasator.index.disk.btree.impl;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.cursors.LongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.index.AbstractIndexedCollection;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateFunction;
import com.selrobex.drasator.index.IndexUpdateFunctions;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUpdaterBase;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.Keys;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysInfo;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * A B+Tree index implementation, based on pages.  The tree is comprised of two major data structures: the keys and the pages.
 * The keys of the tree are an ordered list of pairs (T, page id) pages id is the ID for the page in which this key is the first object.
 */
public final class BPlusTreeImpl<T> extends AbstractIndexedCollection<T> implements BPlusTree<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BPlusTreeImpl.class);

    /**
     * Internal variable to track the current state of the tree.
     */
    private static enum State {
        /**
         * Keep this order. persist, clear and sortedUpdater compare ordinals against WRITABLE, so
         * reordering the constants changes which states may be updated.
         */
        DIRTY,
        WRITABLE,
        READABLE,
        DISPOSED
    }

    /**
     * Internal variable to track the current state of the tree.
     */
    private State mState;

    /**
     * Page manager - used to keep track of the pages managed by this tree.
     */
    private final TreePageManager<T> mPageManager;

    /**
     * A factory for creating keys.
     */
    private final Keys.Factory mKeysFactory;

    /**
     * Keys object for tracking each page.
     */
    private Keys<T> mKeys;

    /**
     * The previous tree to this one.
     */
    private BPlusTreeImpl<T> mPrevTree;

    /**
     * A set of pages that have been updated and no longer used by this tree (references are kept in the previous tree).
     */
    private LongArrayList mMovedPages;

    private final Lock mDisposeLock = new ReentrantLock();

    /**
     * Constructor.
     * @param thePageManager the page manager.
     * @param theKeys        the keys of the tree
     */
    public BPlusTreeImpl(final PageManager thePageManager,
                         final Keys<T> theKeys,
                         final TreePage.Factory thePageFactory,
                         final Keys.Factory theKeysFactory,
                         final SortedDataCompressor<T> theCompression,
                         final Comparator<T> theComparator,
                         final SharedLongCache<TreePage<T>> theCache) {
        this(null, theKeysFactory, theKeys, new TreePageManagerImpl<>(thePageManager, thePageFactory, theCompression, theComparator, theCache));
    }

    /**
     * Private constructor for a new copied tree.
     * @param thePrevTree     the previous copies of the tree.
     * @param theKeysFactory the keys factory.
     * @param theKeys         the keys to track the pages.
     * @param thePageManager  the page manager.
     */
    private BPlusTreeImpl(final BPlusTreeImpl<T> thePrevTree,
                          final Keys.Factory theKeysFactory,
                          final Keys<T> theKeys,
                          final TreePageManager<T> thePageManager) {
        super(theKeys.comparator());
        Preconditions.checkNotNull(theKeys, "No keys provided");
        Preconditions.checkNotNull(thePageManager, "No pages provided");

        mPrevTree = thePrevTree;
        mKeysFactory = theKeysFactory;
        mKeys = theKeys;
        mPageManager = thePageManager;
        mMovedPages = null;
        mState = State.WRITABLE;
    }

    /**
     *
     * @return true iff the tree is read-only.
     */
    @Override
    public boolean isReadOnly() {
        return mState == State.READABLE;
    }

    /**
     * Create a copy of this index, keeping track of any changes made to the new copy.  The copy should be disposed manually.
     * @return a copy of the index.
     */
    @Override
    public BPlusTreeImpl<T> copy() {
        // Only a writable tree can be copied. From now on this tree is read-only and records in
        // mMovedPages the pages its copy replaces, instead of freeing them, so readers of this
        // tree still find them. The copy shares the same keys object and page manager.
        Preconditions.checkState(mState == State.WRITABLE, "Invalid state: %s", mState);
        mState = State.READABLE;
        mMovedPages = new LongArrayList();

        return new BPlusTreeImpl<>(this, mKeysFactory, mKeys, mPageManager);
    }

    @Override
    public void dispose() {
        mDisposeLock.lock();
        try {
            // skip any trees that have already been disposed of.
            while (mPrevTree != null) {
                mPrevTree.mDisposeLock.lock();
                if (mPrevTree.mState != State.DISPOSED) {
                    break;
                }
                mPrevTree.mDisposeLock.unlock();
                mPrevTree = mPrevTree.mPrevTree;
            }

            // A copy that was never itself copied. Pages in its keys that the ancestor's keys do
            // not list were written by this copy and are freed. Pages still shared with the
            // ancestor stay allocated.
            if ((mState == State.WRITABLE) || (mState == State.DIRTY)) {
                boolean aHasPrevTree = mPrevTree != null;
                if (aHasPrevTree && mPrevTree.size() != 0) {
                    LongHashSet aNewPages = new LongHashSet();
                    for (KeysCursor<T> aKey : mKeys) {
                        aNewPages.add(aKey.page);
                    }
                    for (KeysCursor<T> aKey : mPrevTree.getKeys()) {
                        aNewPages.remove(aKey.page);
                    }
                    for (LongCursor aCursor : aNewPages) {
                        mPageManager.freePage(aCursor.value);
                    }
                } else {
                    // mark any pages used by this tree as freed in the page manager.
                    for (KeysCursor<T> aCursor : mKeys) {
                        long aPageID = aCursor.page;
                        mPageManager.freePage(aPageID);
                    }
                }

                // make the previous tree writable again
                if (aHasPrevTree) {
                    // The ancestor's own keys still reference the pages it had collected as moved.
                    // Dropping the list, rather than freeing it, keeps those pages alive.
                    mPrevTree.mState = State.WRITABLE;
                    mPrevTree.mMovedPages = null;
                }
            } else if (mState == State.READABLE) {
                // adopt all the free pages from this tree to the previous tree.
                boolean aHasPrevTree = mPrevTree != null;
                // This tree was copied. Pages its copy moved away must outlive this tree while a
                // non-empty ancestor can still reach them, so they are handed on. Otherwise they
                // are freed now.
                if (aHasPrevTree && mPrevTree.size() != 0) {
                    mPrevTree.mMovedPages.addAll(mMovedPages);
                } else {
                    for (LongCursor cursor : mMovedPages) {
                        mPageManager.freePage(cursor.value);
                    }
                }
            }
            mMovedPages = null;
            mKeys = null;
            mState = State.DISPOSED;
        } finally {

            mDisposeLock.unlock();
            if (mPrevTree != null) {
                mPrevTree.mDisposeLock.unlock();
            }
        }
    }

    /**
     * Get the page object specified by the given page id.
     *
     * @param theID the id of the page
     * @return the page.
     */
    public TreePage<T> getPage(final long theID, final boolean theOkToAddToCache) {
        return mPageManager.getPage(theID, theOkToAddToCache);
    }

    /**
     * Get the page that contains the given object (or null if that object isn't in this tree).
     *
     * @param theValue the object to search for.
     * @return the page object.
     */
    private TreePage<T> getPage(final T theValue, final boolean theCachingOk) {
        Preconditions.checkState(mState != State.DISPOSED, "Invalid state: %s", mState);

        // -1 means no page can hold the value.
        long pageID = mKeys.getPage(theValue);
        return (pageID != -1) ? getPage(pageID, theCachingOk) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(final T theValue) {
        return contains(theValue, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T get(final T theValue) throws IndexException {
        return get(theValue, true);
    }

    /**
     *
     * @return the number of objects in this tree.
     */
    @Override
    public long size() {
        Preconditions.checkState(mState != State.DISPOSED, "Invalid state: %s", mState);
        return mKeys.getObjectCount();
    }

    @Override
    public Keys<T> getKeys() {
        Preconditions.checkState(mState != State.DISPOSED, "Invalid state: %s", mState);
        return mKeys;
    }

    public TreePageManager<T> getPageManager() {
        return mPageManager;
    }

    @Override
    public SkippingIterator<T> iterator(final T theBegin,
                                        final T theEnd) {
        return iterator(theBegin, theEnd, true);
    }

    private long getStartPageID(T theStart) {
        long aPage = -1;
        if (theStart != null) {
            aPage = mKeys.getPage(theStart);
        }
        // A null start, or one for which the keys report -1, begins at the first page.
        return aPage == -1 ? mKeys.getFirstPage() : aPage;
    }

    private long getEndPageID(T theEnd) {
        return (theEnd == null) ? mKeys.getLastPage() : mKeys.getPage(theEnd);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SkippingIterator<T> iterator(final T theBegin) {
        return iterator(theBegin, null, true);
    }

    /**
     * Return an iterator of the values in this key set.
     *
     * @return an iterator.
     */
    @Override
    public SkippingIterator<T> iterator() {
        return iterator((T) null, null, true);
    }

    /**
     * Put the given page in the free list, or free it, if there are no ancestors to track the page.
     */
    private void freePage(final long thePageID) {
        // Disposed ancestors are skipped. The first live ancestor keeps the page in its moved list
        // until it is disposed; with no live ancestor the page is freed at once.
        while (mPrevTree != null) {
            final BPlusTreeImpl<T> aPrev = mPrevTree;
            aPrev.mDisposeLock.lock();
            try {
                if (aPrev.mState != State.DISPOSED) {
                    aPrev.mMovedPages.add(thePageID);
                    return;
                }
                mPrevTree = aPrev.mPrevTree;
            } finally {
                aPrev.mDisposeLock.unlock();
            }
        }

        mPageManager.freePage(thePageID);
    }

    /**
     * Put all pages off this in the free list, or free them, if there are no ancestors to track the page.
     */
    private void freeAllPages() {
        for (KeysCursor<T> aCursor : mKeys) {
            freePage(aCursor.page);
        }
    }

    /**
     * Will persist the results of all previous update methods.
     */
    @Override
    public void persist() throws IndexException {
        // Relies on the declaration order of State: only DIRTY and WRITABLE have an ordinal at or
        // below WRITABLE, so this accepts exactly those two.
        Preconditions.checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: %s", mState);
        try {
            if (mState == State.DIRTY) {
                mKeys.persist();
            }

            mState = State.WRITABLE;
        } catch (IOException e) {
            throw new IndexException("Unable to persist B+Tree keys", e);
        }
    }

    /**
     * Clear all objects from the index
     */
    @Override
    public void clear() throws IndexException {
        Preconditions.checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: %s", mState);
        // The old pages must be released before mKeys is replaced, because freeAllPages walks the
        // current keys.
        mState = State.DIRTY;
        freeAllPages();
        mKeys = mKeysFactory.createEmpty(mKeys.getIO(), comparator());
    }

    public String debugString() throws IndexException {
        final StringBuilder sb = new StringBuilder();

        for (KeysCursor<T> aCursor : mKeys) {
            final long pageID = aCursor.page;
            sb.append(aCursor.key).append("->").append(pageID);
            sb.append(" ");

            final TreePage<T> aPage = getPage(pageID, false);
            try (CloseableIterator<T> aPageIter = aPage.iterator()) {
                Joiner.on(",").appendTo(sb, aPageIter);
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BPlusTree(" + System.identityHashCode(this) + ")";
    }

    @Override
    public List<SkippingIterator<T>> iterators(final int theCount) {
        Preconditions.checkState(mState != State.DISPOSED, "Invalid state: %s", mState);
        // partitionKeys may return fewer than theCount keys. The list is padded with empty
        // iterators so it always has theCount entries. Each range ends at the next start key, and
        // the last is open-ended.
        final List<T> aKeyPartitions = mKeys.partitionKeys(theCount);
        final List<SkippingIterator<T>> aResult = Lists.newArrayListWithExpectedSize(theCount);

        int i;
        for (i = 0; i < aKeyPartitions.size(); i++) {
            final T aStartKey = aKeyPartitions.get(i);
            final T aEndKey = (i == aKeyPartitions.size() - 1) ? null : aKeyPartitions.get(i + 1);
            aResult.add(iterator(aStartKey, aEndKey));
        }
        for (; i < theCount; i++) {
            aResult.add(SkippingIterators.<T>emptyIterator());
        }

        return aResult;
    }

    public SkippingIterator<T> iterator(final boolean theCachingEnabled) {
        return iterator(null, null, theCachingEnabled);
    }

    /**
     * Returns a range of objects in the tree.
     *
     * @param theBegin         the starting object in the range.
     */
    public SkippingIterator<T> iterator(final T theBegin,
                                        final boolean theCachingEnabled) {
        return iterator(theBegin, null, theCachingEnabled);
    }

    /**
     * Returns a range of objects in the tree.
     *
     * @param theBegin         the starting object in the range.
     * @param theEnd           the end object in the range.
     */
    public SkippingIterator<T> iterator(final T theBegin,
                                        final T theEnd,
                                        final boolean theCachingEnabled) {
        Preconditions.checkState(mState != State.DISPOSED, "Invalid state: %s", mState);

        final long startPageID = getStartPageID(theBegin);
        final long endPageID = getEndPageID(theEnd);

        // -1 means no page can hold the end value, so the range is empty.
        if (endPageID == -1) {
            return SkippingIterators.emptyIterator();
        } else if (startPageID == endPageID) {
            if (theEnd != null) {
                return getPage(startPageID, theCachingEnabled).iterator(theBegin, theEnd);
            } else if (theBegin != null) {
                return getPage(startPageID, theCachingEnabled).iterator(theBegin);
            } else {
                return getPage(startPageID, theCachingEnabled).iterator();
            }
        } else {
            // the range spans several pages
            return new TreePageIterator<>(this, theBegin, startPageID, theEnd, endPageID);
        }
    }

    public boolean contains(final T theValue,
                            final boolean theCachingEnabled) {
        try {
            final TreePage<T> page = getPage(theValue, theCachingEnabled);
            if (page == null) {
                return false;
            }
            return page.contains(theValue);
        } catch (Exception e) {
            LOGGER.warn("Problem acessing page with value = " + theValue, e);
            return false;
        }
    }

    public T get(final T theValue, boolean theCachingEnabled) throws IndexException {
        final TreePage<T> page = getPage(theValue, theCachingEnabled);
        if (page != null) {
            return page.get(theValue);
        } else {
            return null;
        }
    }

    /**
     * Gets a special external sorter for processing input into pages managed by the tree.
     *
     * @param theOptions configurable options for the index
     * @return an external sorter for sorting updates or inserts for the tree.
     */
    @Override
    public ExternalSorter<T> sorter(final Options theOptions) {
        return mPageManager.sorter(theOptions);
    }

    /**
     * A set of updates guaranteed to be sorted must be provided to perform updates.  Use the {@link ExternalSorter}
     * for sorting updates or {@link #sorter(Options)}.
     *
     * @param theOptions configuration options for updating the index.
     * @return an updater object.
     */
    @Override
    protected IndexUpdater<T> sortedUpdater(Options theOptions) {
        Preconditions.checkState(mState.ordinal() <= State.WRITABLE.ordinal(), "Invalid state: %s", mState);

        IndexUpdateFunction<T> aFunction = IndexUpdateOptions.function(theOptions);
        boolean isInsertOnly = theOptions.get(IndexUpdateOptions.UPDATE_TYPE) == IndexUpdateOptions.UpdateType.INSERT_ONLY;
        // An empty tree has no pages to merge with. Insert-only updates write values straight
        // through; other update types still pass each value through the function with a null
        // current value.
        boolean isEmpty = size() == 0;
        return isEmpty ? (isInsertOnly ? new EmptyBulkInserter(aFunction) : new EmptyBulkUpdater(aFunction)) :
               new NonEmptyBulkUpdater(theOptions);
    }

    /**
     * Merges a sorted stream of updates into the existing pages. Untouched pages are reused by id;
     * touched pages are rewritten through mBuilder and the old page ids are released with
     * freePage.
     */
    private class NonEmptyBulkUpdater extends IndexUpdaterBase<T> {

        private final EmptyBulkInserter mBuilder;

        private final KeysIterator<T> mKeysIterator;

        /**
         * An iterator for tracking the values on the current page.
         */
        private Iterator<T> mPageIterator;

        /**
         * A pointer to the current objects that have been read from the page iterator.
         */
        private T mCurr = null;

        /**
         * True iff the current object has been updated (and will need to be written to the listener).
         */
        private boolean mCurrUpdated = false;

        private long mLastPage = -1;

        private long mInsertions = 0;

        private long mDeletions = 0;

        private long mByteCount;

        private boolean mEagerSplit;

        private long elementUpdated = 0;
        private long mInitPageCount;

        private int mSkippedPages = 0;
        private int mUpdatedPages = 0;
        private int mSplitPages = 0;

        private long startTime = System.currentTimeMillis();

        {
            // Starts from the byte count of the whole tree. Each page opened for rewriting
            // subtracts its bytes, and pages written by the builder add theirs back in finish, so
            // the total is untouched pages plus new pages.
            mByteCount = mKeys.getByteCount();
            mInitPageCount = mKeys.getPageCount();
        }

        public NonEmptyBulkUpdater(final Options theOptions) {
            super(IndexUpdateOptions.function(theOptions));
            // Eager splitting is on unless the update type is MIXED. For MIXED it can still be
            // switched on later by the insert ratio.
            mEagerSplit = theOptions.get(IndexUpdateOptions.UPDATE_TYPE) != IndexUpdateOptions.UpdateType.MIXED;
            mBuilder = new EmptyBulkInserter(IndexUpdateFunctions.<T>insert());
            mKeysIterator = mKeys.iterator();
            mPageIterator = null;
        }

        /**
         * Internal method used to find the given element, if it has a page, and set the mCurr field if it does have a page.
         * <p/>
         * The object iterated over and the value may not be equal (they may just be the same value).
         *
         * @param theElement
         * @return true iff the element was found
         * @throws IndexException
         */
        private boolean moveToPageContaining(final T theElement) throws IndexException {
            // mCurr is the last existing value read but not yet handed to the builder. If it is at
            // or after the element, the position stays put and the element is found only if they
            // compare equal.
            if (mCurr != null) {
                // if there is a current and it is greater than the given element then this element is definitely not found.
                final int aCmp = mComparator.compare(mCurr, theElement);
                if (aCmp >= 0) {
                    return aCmp == 0;
                }
                mBuilder.value(mCurr);
                if (mCurrUpdated) {
                    mListener.added(mCurr);
                    mCurrUpdated = false;
                }

                mCurr = null;
            }

            // Move to another page when none is open yet, or when the next page's first key is
            // still at or below the element, so the element cannot belong on the current page.
            if ((mLastPage == -1) || mKeysIterator.hasNext() && mComparator.compare(mKeysIterator.peek().key, theElement) <= 0) {
                if (mLastPage != -1) {
                    // The rest of the old page is copied to the builder before the page is
                    // released, so no existing value is lost.
                    while (mPageIterator.hasNext()) {
                        mBuilder.value(mPageIterator.next());
                    }
                    freePage(mLastPage);
                    mLastPage = -1;
                }

                while (mKeysIterator.hasNext()) {
                    final KeysCursor<T> aCursor = mKeysIterator.next();
                    // Pages that lie entirely before the element are kept as they are, by page id,
                    // without being read. The last page has no successor and is always opened, so
                    // elements beyond the final key land there.
                    if (mKeysIterator.hasNext() && mComparator.compare(mKeysIterator.peek().key, theElement) <= 0) {
                        mSkippedPages++;
                        mBuilder.addNewPage(aCursor.page, aCursor.key);
                    } else {
                        mUpdatedPages++;
                        mLastPage = aCursor.page;
                        final TreePage<T> aPage = getPage(mLastPage, true);
                        mByteCount -= aPage.getByteCount();
                        if (mEagerSplit) {
                            final PageObjectWriter<T> aWriter = mBuilder.getObjectWriter();
                            final int aPageSize = aPage.getMaxSize();
                            int aTotalSize = aWriter.bytesWritten() + aPage.getByteCount();
                            // Fill ratio of the output page if the whole old page were appended to
                            // it. Example: max 4096, 3000 bytes already written and a 1000-byte
                            // page gives about 0.98.
                            double aFillRatio = aTotalSize / (double) aPageSize;
                            // if the fill ratio of the page is greater then 90%, then set the maximum size to about 60%
                            // of its max size and add the first value of the split into this page.
                            if (aFillRatio > 0.90) {
                                // In the example the limit is (int) 2457.6 = 2457. The 3000
                                // written bytes exceed it, so the writer is flushed and the ratio
                                // is recomputed for the page alone: 1000/4096 is about 0.24, and
                                // no cap is set.
                                int aPageLimit = (int) (aPageSize * 0.6);
                                if (aWriter.bytesWritten() >= aPageLimit) {
                                    aTotalSize -= aWriter.bytesWritten();
                                    aFillRatio = aTotalSize / (double) aPageSize;
                                    try {
                                        aWriter.flush();
                                    } catch (IOException e) {
                                        throw new IndexException(e);
                                    }
                                }
                                if (aFillRatio > 0.90) {
                                    // Caps the writer at about 60% of a page, so a page that is
                                    // nearly full leaves room for later inserts.
                                    aWriter.limit(aPageLimit);
                                }
                                mSplitPages++;
                            }
                        }
                        mPageIterator = aPage.iterator();
                        break;
                    }
                }

            }

            if (mPageIterator.hasNext()) {
                mCurr = mPageIterator.next();
            }

            // A null mCurr means the page is exhausted, which is treated as greater than the
            // element, i.e. not found. Smaller existing values are copied through unchanged.
            int aCmp = (mCurr == null) ? 1 : mComparator.compare(mCurr, theElement);
            while (aCmp < 0) {
                mBuilder.value(mCurr);
                if (mPageIterator.hasNext()) {
                    mCurr = mPageIterator.next();
                    aCmp = mComparator.compare(mCurr, theElement);
                } else {
                    mCurr = null;
                    aCmp = 1;
                }
            }
            return aCmp == 0;
        }

        @Override
        public Result value(final T theElement,
                            IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            elementUpdated++;

            final boolean aFound = moveToPageContaining(theElement);
            // The update function receives the stored value when found, else null. A null result
            // removes the value, and a different instance replaces it. The check is by reference,
            // not equals.
            final T aCurr = theUpdateFunction.apply(aFound ? mCurr : null, theElement);
            if (aFound) {

                final boolean aRemoved = aCurr == null;
                if (aRemoved) {
                    mListener.removed(mCurr);
                    mCurrUpdated = false;
                    // Clearing mCurr drops the stored value, because it is never passed to the
                    // builder.
                    mCurr = null;
                    mDeletions++;
                    return Result.REMOVED;
                } else if (mCurr != aCurr) {
                    mCurr = aCurr;
                    mCurrUpdated = mListener != null;
                    return Result.UPDATED;
                }
            } else if (aCurr != null) {
                mListener.added(aCurr);
                // All smaller existing values were already copied and the greater mCurr is held
                // back, so writing the new value now keeps the output sorted.
                mBuilder.value(aCurr);
                mInsertions++;
                // Switches to eager splitting once inserts clearly dominate. For example, 11
                // insertions and 5 deletions gives 10 < 11, so it turns on; 11 and 6 does not.
                if (!mEagerSplit && mInsertions > 10 && 2 * mDeletions < mInsertions) {
                    mEagerSplit = true;
                }
                return Result.ADDED;
            }

            return Result.IGNORED;
        }

        @Override
        public void finish() throws IndexException {
            // No value was ever processed, so no page was opened and the existing keys are left as
            // they are.
            if (mPageIterator == null) {
                return;
            }
            if (mCurr != null) {
                mBuilder.value(mCurr);
                if (mCurrUpdated) {
                    mListener.added(mCurr);
                }
            }

            while (mPageIterator.hasNext()) {
                mBuilder.value(mPageIterator.next());
            }

            while (mKeysIterator.hasNext()) {
                final KeysCursor<T> aCursor = mKeysIterator.next();
                mBuilder.addNewPage(aCursor.page, aCursor.key);
            }
            mListener.finish();

            if (mLastPage != -1) {
                freePage(mLastPage);
            }

            // New total = old count + insertions - deletions.
            long aObjectCount = mKeys.getObjectCount() + mInsertions - mDeletions;
            mBuilder.finish(aObjectCount, mByteCount);

            if (elementUpdated > 0 && LOGGER.isDebugEnabled()) {
                long aTime = System.currentTimeMillis() - startTime;
                LOGGER.debug(String.format("Tree updated: %,d final: %,d pages: %,d (%,d init) (%,d updated) (%,d skipped) (%,d split) page/entry: %,d time: %s speed: %1.1fK tps",
                        elementUpdated, mKeys.getObjectCount(), mKeys.getPageCount(),
                        mInitPageCount, mUpdatedPages, mSkippedPages, mSplitPages, (mKeys.getPageCount() == 0 ? 0 : mKeys.getObjectCount() / mKeys.getPageCount()),
                        DurationFormat.LONG.format(aTime), (float) elementUpdated / aTime));
            }
        }

        @Override
        public long size() {
            return mBuilder.size();
        }
    }

    private class EmptyBulkUpdater extends EmptyBulkInserter {
        public EmptyBulkUpdater(IndexUpdateFunction<T> theUpdateFunction) {
            super(theUpdateFunction);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Result value(final T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            // perform the update function with a null current value.
            final T aValue = theUpdateFunction.apply(null, theElement);
            // The tree is empty, so there is never a stored value. A null result from the function
            // means nothing is written.
            return aValue == null ? Result.IGNORED : super.value(aValue);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Result value(T theElement) throws IndexException {
            return value(theElement, getUpdateFunction());
        }
    }

    private class EmptyBulkInserter extends IndexUpdaterBase<T> {

        /**
         * A list of objects in (sorted) order that correspond with the positions of the pages the data is being written to.
         */
        private final ObjectArrayList<T> mKeyValues = new ObjectArrayList<>();

        /**
         * The page ids of the pages the data is being written to.
         *
         * @see #mKeyValues
         */
        private final LongArrayList mPositions = new LongArrayList();

        /**
         * A writer of objects to pages of objects - this will result in updates or inserts.
         */
        private PageObjectWriter<T> mObjectWriter;

        private long mByteCount = 0;

        public EmptyBulkInserter(IndexUpdateFunction<T> theUpdateFunction) {
            super(theUpdateFunction);
            mObjectWriter = mPageManager.getObjectWriter();
            // Every page the writer finishes contributes its first value and page id as a key.
            // mKeyValues and mPositions are parallel lists.
            mObjectWriter.listener(new PageListener<T>() {
                @Override
                public void pageCreated(long thePageID, T theFirst, T theLast, int theObjectCount, int theByteCount) {
                    mKeyValues.add(theFirst);
                    mPositions.add(thePageID);
                    mByteCount += theByteCount;
                }
            });
        }

        private PageObjectWriter getObjectWriter() {
            return mObjectWriter;
        }

        /**
         * Adds the objects defining the specified pages to the list of keys.
         *
         * @param thePageID the id of the page to add
         * @param theFirst    the first object on the page
         * @throws IndexException if there is a build exception.
         */
        private void addNewPage(long thePageID, T theFirst) throws IndexException {
            // Flushing first closes the page being written, so its key is recorded before the
            // reused page's key and the key list stays sorted.
            try {
                mObjectWriter.flush();
                mKeyValues.add(theFirst);
                mPositions.add(thePageID);
            } catch (IOException e) {
                throw new IndexException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Result value(final T theElement, IndexUpdateFunction<T> theUpdateFunction) throws IndexException {
            return value(theElement);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Result value(T theElement) throws IndexException {
            mSize.incrementAndGet();

            try {
                mListener.added(theElement);
                mObjectWriter.write(theElement);
            } catch (Exception e) {
                throw new IndexException(e);
            }

            return Result.ADDED;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void values(BufferList<T> theBuffer) throws IndexException {
            // The size is counted before the write, so it includes the buffer even if writing
            // fails.
            mSize.getAndAdd(theBuffer.size());
            try {
                mObjectWriter.write(theBuffer);
                for (T aValue : theBuffer) {
                    mListener.added(aValue);
                }
            } catch (Exception e) {
                throw new IndexException(e);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void finish() throws IndexException {
            // All pages came from this writer, so no extra bytes from reused pages are added.
            finish(mSize.get(), 0);
        }

        /**
         * @param theObjectCount
         * @param theByteCount
         * @throws IndexException
         */
        private void finish(long theObjectCount, long theByteCount) throws IndexException {
            try {
                mObjectWriter.flush();

                // The HPPC buffers can be longer than their contents. elementsCount gives the
                // number of valid entries.
                KeysInfo<T> aKeysInfo = new ArrayKeysInfo<>((T[]) mKeyValues.buffer, mPositions.buffer, mKeyValues.elementsCount, theObjectCount, mByteCount + theByteCount);
                mKeys = mKeysFactory.create(mKeys.getIO(), aKeysInfo, comparator());
                // The new keys exist only in memory until persist writes them.
                mState = State.DIRTY;

                mListener.finish();
            } catch (IOException e) {
                throw new IndexException(e);
            }
        }

        /**
         * Get the number of objects that will be written to the index after the persist method is called.
         *
         * @return the number of values that will be part of the object.
         */
        @Override
        public long size() {
            return mSize.longValue();
        }
    }
}
