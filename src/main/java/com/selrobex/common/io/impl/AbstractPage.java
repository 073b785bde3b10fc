/*
 * Keeps what every page needs to reach its bytes, and leaves to subclasses how content is laid out
 * there.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PagedFile;

/**
 * Base of the pages: the file, the position of the page in it, and its id.
 */
abstract class AbstractPage implements Page {

    protected final PagedFile mPagedFile;

    /**
     * Absolute byte offset of the page in the file, past the file's own header.
     */
    protected final long mFilePosition;

    protected final long mID;

    protected AbstractPage(final PagedFile thePagedFile, final long theFilePosition, final long theID) {
        mPagedFile = thePagedFile;
        mFilePosition = theFilePosition;
        mID = theID;
    }

    @Override
    public long getID() {
        return mID;
    }

    @Override
    public String toString() {
        return "Page " + mID + " of " + mPagedFile;
    }
}
