/*
 * Hands out tree pages for a B-tree index by wrapping raw pages from a PageManager with a
 * TreePage.Factory, and can keep loaded pages in a shared long-keyed cache. Loads go through
 * getPage(id, ok), which checks the cache, falls back to the uncached getPage(id) and stores the
 * result only when allowed. freePage drops the cache entry before releasing the page, so the cache
 * and the page manager stay in step. The same compressor and comparator are passed on to page
 * writers and to the disk-backed external sorter.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.cache.LongCacheKey;
import com.selrobex.common.cache.SharedLongCache;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageCache;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.DataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

/**
 * The default implementation of a TreePageManager
 * 
 */
class TreePageManagerImpl<T> implements TreePageManager<T> {
    
    private final SortedDataCompressor<T> mCompressor;

    private final Comparator<T> mComparator;
    
    private final PageManager mPageManager;
    
    private final TreePage.Factory mPageFactory;

    /**
     * May be null, in which case every lookup loads from the page manager and nothing is cached or
     * evicted.
     */
    private final SharedLongCache<TreePage<T>> mCachedPages;

    public TreePageManagerImpl(PageManager thePageManager, 
                               TreePage.Factory thePageFactory, 
                               SortedDataCompressor<T> theCompressor, 
                               Comparator<T> theComparator,
                               SharedLongCache<TreePage<T>> theCache) {
        mCompressor = theCompressor;
        mComparator = theComparator;
        mPageManager = thePageManager;
        mPageFactory = thePageFactory;
        mCachedPages = theCache;
    }

    @Override
    public SortedDataCompressor<T> compressor() {
        return mCompressor;
    }
    
    @Override
    public Comparator<T> comparator() {
        return mComparator;
    }
    
    @Override
    public TreePage<T> getPage(long theID) {
        try {
            Page aPage = mPageManager.getPage(theID);
            
            // The factory flag is false here and true in newPage, which is how a loaded page is
            // told apart from a freshly created one.
            return mPageFactory.create(this, aPage, false);
        } catch (IOException e) { 
            throw new RuntimeException("Problem loading page "  + theID, e);
        }
    }
    
    @Override
    public TreePage<T> getPage(long theID, boolean theOkToAddToCache) {
        TreePage<T> aPage = null;
        
        LongCacheKey aKey = null;

        if (mCachedPages != null) {
            // Each lookup is counted on the gauge before the get, and a hit is counted separately
            // below.
            TreePageCache.GAUGE.lookup();

            aKey = mCachedPages.key(theID);
            
            aPage = mCachedPages.get(aKey);
        }

        if (aPage == null) {
            aPage = getPage(theID);

            // aKey is only set when the cache exists, and the null check here keeps it from being
            // used otherwise. Pages whose compressor reports an UNKNOWN uncompressed size, the
            // AbstractDataCompressor default, are never cached.
            if (theOkToAddToCache && (mCachedPages != null) && (aPage.compressor().uncompressedSize() != DataCompressor.UNKNOWN)) {
                mCachedPages.put(aKey, aPage);
                
                // The weight is recorded under the same key right after the put.
                TreePageCache.recordWeight(aKey, aPage);
            } 
        } else {
            TreePageCache.GAUGE.hit();
        }

        return aPage;
    }
    
    @Override
    public void freePage(long theID) {
        if (mCachedPages != null) {
            // Evicting first means a later getPage(id, true) cannot hand back the cached copy of a
            // page that has been released.
            mCachedPages.remove(mCachedPages.key(theID));
        }
        mPageManager.freePage(theID);
    }
    
    @Override
    public TreePage<T> newPage() throws IndexException {
        try {
            Page aPage = mPageManager.newPage();
            
            return mPageFactory.create(this, aPage, true);
        } catch (IOException e) { 
            // Unlike getPage, which wraps load failures in an unchecked RuntimeException, creation
            // failures surface as the checked IndexException.
            throw new IndexException("Problem creating a new page",e);
        }
    }

    @Override
    public PageObjectWriter<T> getObjectWriter() {
        // A new writer is built on each call, sharing this manager's PageManager and compressor.
        return new PageObjectWriterImpl<T>(mPageManager, mCompressor);
    }

    @Override
    public ExternalSorter<T> sorter(Options theOptions) {
        try {
            // Each sorter gets its own temporary page manager from createTempManager, and an
            // IOException there is rethrown unchecked.
            return new DiskExternalSorter<T>(mPageManager.createTempManager(),
                                             theOptions,
                                             mCompressor,
                                             mComparator);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}
