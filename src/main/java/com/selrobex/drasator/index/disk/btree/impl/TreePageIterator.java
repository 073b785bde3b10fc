package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.disk.btree.KeysCursor;
import com.selrobex.drasator.index.disk.btree.KeysIterator;
import com.selrobex.drasator.index.disk.btree.TreePage;

/**
 * Walks the tree's entries from mStart to mEnd one leaf page at a time, with mKeyIterator
 * supplying the pages in key order. The start and end pages must differ.
 */
class TreePageIterator<T> extends AbstractSkippingIterator<T> {

    private final BPlusTreeImpl<T> mTree;
    
    private final T mStart;
    
    private final long mStartPageID;
    
    private final T mEnd;
    
    private final long mEndPageID;
    
    private SkippingIterator<T> mPageIterator;

    /*pkg*/ TreePageIterator(BPlusTreeImpl<T> theTree, T theStart, long theStartPage, T theEnd, long theEndPage) {
        super(theTree.comparator());
        
        assert theStartPage != theEndPage;
        
        mTree = theTree;

        mStart = theStart;
        mEnd = theEnd;
        mStartPageID = theStartPage;
        mEndPageID = theEndPage;
        
        performReset();
    }
    
    @Override
    public void performReset() {

        // The iterator that defines the order of the elements
        mKeyIterator = mStart == null ? mTree.getKeys().iterator() : mTree.getKeys().iteratorFrom(mStart);

        // Assumes the key iterator has at least one cursor and that the first one is on the start
        // page.
        long aPageID = mKeyIterator.peek().page;
        
        assert mStartPageID == aPageID;
        
        // A null current page tells computeSkipTo that no page has been chosen yet, and tells
        // moveToNextPage to load the first page whatever the end checks say.
        mCurrPage = null; 
        mFirstOnPageReturned = false;
        
        // An empty page iterator makes the first computeNext call load a page.
        mPageIterator = SkippingIterators.emptyIterator();
        
    }

    @Override
    public long estimatedSize() {
        
        // Pages from the start minus pages from the end, times the average number of entries per
        // page. For example, 10 pages from the start, 4 from the end and 1000 entries over 20
        // pages give 6 × 50 = 300.
        long aPageCount = mKeyIterator.estimatedSize();
        
        if (mEnd != null) {
            aPageCount -= mTree.getKeys().iteratorFrom(mEnd).estimatedSize();
        }
        
        double aAvgPageSize = (double) mTree.size() / mTree.getKeys().getPageCount();
        
        return (long) (aPageCount * aAvgPageSize);
    }
    
    private boolean isCachingOk() {
        return true;
    }

    private TreePage<T> mCurrPage = null; 

    private KeysIterator<T> mKeyIterator;
    
    private boolean mFirstOnPageReturned = false;

    @Override
    protected T computeNext() {

        // When computeSkipTo has already returned the first entry of the next page, that entry is
        // dropped once after the page is loaded.
        while (true) {
            if (mPageIterator.hasNext()) {
                
                if (mFirstOnPageReturned) {
                    
                    mPageIterator.next();
                    mFirstOnPageReturned = false;
                    
                } else {
                    
                    return mPageIterator.next();
                }
            
            } else if (!moveToNextPage()) {
                
                return endOfData();
            }
        }
    }

    /**
     * Attempts to move to the next page, moving the page iterator
     * 
     * @return true if successful, false if there is no more data
     */
    private boolean moveToNextPage() {

        // Once a page is loaded, stop after the end page or when no page cursors remain.
        if ((mCurrPage != null) && ((mCurrPage.getID() == mEndPageID) || !mKeyIterator.hasNext())) {
            return false;
        }
        
        long aPageId = mKeyIterator.next().page;
        
        // Only the start page is entered at mStart. Every other page begins at its first entry.
        moveToPage(aPageId, aPageId == mStartPageID ? mStart : null);
        
        return true;        
    }
    
    /**
     * Attempt to get the key which represents the start of the next page
     * @return the key starting the next page, or null if there is none
     */
    private T getNextPageKey() {
        // Consumes the current page cursor, so the key iterator is left on the next page.
        if (mKeyIterator.hasNext()) {
            mKeyIterator.next();
            return mKeyIterator.peek().key;    
        } else {
            return null;
        }
    }
    
    @Override
    public T computeSkipTo(T theElement) {

        //We're starting the iterator, so first we need to figure out what page we're going to start on
        if (mCurrPage == null) {
            
            //Peek the first page
            long aPageId = mKeyIterator.peek().page;
            
            //Peek the start of the next page
            T aNextPageKey = getNextPageKey();
            
            // Load the first page only if the target lies before the next page's first key.
            // Otherwise the page iterator stays empty, and the page is found by
            // skipToPageContaining below.
            if (aNextPageKey == null || mComparator.compare(theElement, aNextPageKey) < 0) {
                moveToPage(aPageId, aPageId == mStartPageID ? mStart : null);
                // Drop the first entry if a previous skip already returned it.
                if (mFirstOnPageReturned) {
                    mPageIterator.next();
                }
            }
        }
        
        mFirstOnPageReturned = false;
        
        //See if the cursor is on the right page first
        boolean aStayOnPage = mPageIterator.hasNext()
                              && (mComparator.compare(theElement, mCurrPage.getLast()) <= 0);
        
        //It's not on this page, find the right one
        if (!aStayOnPage) {

            //Skip to the correct page.
            if (!mKeyIterator.skipToPageContaining(theElement)) {
                return endOfData();
            }
            
            KeysCursor<T> aKeyCursor = mKeyIterator.next();
            T aNextKey = aKeyCursor.key;
            
            // Drop the old page's entries before the end check, so ending here leaves nothing
            // pending.
            mPageIterator = SkippingIterators.emptyIterator();

            //See if we skipped past the end
            if (mEnd != null && mComparator.compare(aNextKey, mEnd) >= 0) {
                return endOfData();
            }

            //Move to the new page
            moveToPage(aKeyCursor.page, aKeyCursor.page == mStartPageID ? mStart : null);
            
        }
        
        T aResult = null;
        
        //Do a normal skip on the current page
        if (!mPageIterator.skipTo(theElement)) {
            //See if we've ended
            
            if (mKeyIterator.hasNext() &&
                (mCurrPage.getID() != mEndPageID))  {
                
                // The target lies past the last entry on this page, so the answer is the next
                // page's first key. That page is loaded by the next computeNext, which then skips
                // the entry already returned.
                KeysCursor<T> aKeyCursor = mKeyIterator.peek();

                aResult = aKeyCursor.key;
                
                mPageIterator = SkippingIterators.emptyIterator();
                mCurrPage = null;
                
                mFirstOnPageReturned = true;
            }
        } else {
            aResult = mPageIterator.next();
        }
        
        //The result, if any, is never before the element skipped to
        assert (aResult == null) || (mComparator.compare(theElement, aResult) <= 0);
        
        return aResult;
    }

    /**
     * Move the iterator to the specified page starting at the entry indicated by the given key.
     * 
     * @param pageID the id of the page to move to
     * @param theStart the key at which to start in the page
     */
    private void moveToPage(long pageID, T theStart) {
        // Caching is always requested, since isCachingOk returns true.
        mCurrPage = mTree.getPage(pageID, isCachingOk());
        
        // The end page never starts at mStart, because the constructor requires the start and end
        // pages to differ. It is bounded by mEnd instead.
        if (pageID != mEndPageID) {
            mPageIterator = theStart == null ? mCurrPage.iterator() : mCurrPage.iterator(theStart);
        }
        else {
            mPageIterator = mEnd == null ? mCurrPage.iterator() : mCurrPage.iterator(mCurrPage.getFirst(), mEnd);
        }
    }
}
