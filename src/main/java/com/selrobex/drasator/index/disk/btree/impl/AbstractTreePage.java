/*
 * Holds the shared part of a page-backed tree page: the page handle, the byte count, and the
 * comparator and compressor taken from the page manager. It also writes the collection back to its
 * page. Subclasses supply size() and iterator(), which persist() feeds through the compressor.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageFullException;
import com.selrobex.drasator.index.disk.btree.TreePageManager;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Base class for TreePage implementations.
 * </p>
 */
public abstract class AbstractTreePage<T> implements TreePage<T> {

    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractTreePage.class);

    protected final TreePageManager<T> mPageManager;

    /**
     * Page for storing the data in the collection.
     */
    private Page mPage;

    /**
     * Number of bytes in the page. Length of the compressed buffer.
     */
    protected int mByteCount;

    /**
     * Create a new page.
     */
    protected AbstractTreePage(TreePageManager<T> thePageManager, Page thePage) {
        mPageManager = thePageManager;
        mPage = thePage;
        // -1 means the compressed length is not yet known; a subclass that decodes an existing
        // page sets it, as ArrayTreePage does from the reader position.
        mByteCount = -1;
    }

    /**
     * Copy constructor.
     */
    protected AbstractTreePage(AbstractTreePage<T> theOther) {
        mPageManager = theOther.mPageManager;
        // The copy keeps the same Page object, so both instances persist to the same page.
        mPage = theOther.mPage;
        mByteCount = theOther.mByteCount;
    }

    @Override
    public Comparator<T> comparator() {
        return mPageManager.comparator();
    }

    @Override
    public SortedDataCompressor<T> compressor() {
        return mPageManager.compressor();
    }


    @Override
    public long getID() {
        return mPage.getID();
    }

    protected Comparator<T> getComparator() {
        return comparator();
    }

    public int getByteCount() {
        return mByteCount;
    }

    public int getMaxSize() {
        return mPage.getMaxSize();
    }

    /**
     * <p>
     * Persist the collection to the page.
     * </p>
     */
    @Override
    public void persist() throws IndexException, TreePageFullException {
        try {
            int aMaxPageSize = mPage.getMaxSize();
            final PageByteWriter aWriter = mPage.write();
            // The compressor consumes the iterator in sorted order, writes within aMaxPageSize
            // bytes, and returns how many elements it wrote.
            int aWritten = compressor().compressUntil(iterator(), aMaxPageSize, aWriter);
            // A short count means the page cannot hold every element. The exception carries that
            // count and flush() is skipped, e.g. 500 elements with 480 fitting throw with 480.
            if (aWritten < size()) {
                throw new TreePageFullException(aWritten);
            }
            aWriter.flush();
        }
        catch (IOException e) {
            // I/O failures from opening the writer or compressing are rethrown as IndexException.
            throw new IndexException(e);
        }
    }
}
