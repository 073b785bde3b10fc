/*
 * Divides one disk file into numbered pages of the manager's page size and keeps the page count,
 * which the file's first 8 bytes hold. The count is read once when the object is built and is
 * changed in memory by newPage, clear and repair. It is written back only through writeHeader, so
 * it reaches the disk on flush, clear, repair and close. Pages are made by the page factory from
 * their byte offset and global id. The methods touching the count are synchronized, so concurrent
 * callers share one count.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.disk.DiskFile;

/**
 * A {@link PagedFile}: an 8 byte header with the number of pages, then the pages one after the other. Page
 * {@code i} of the file has the id {@code fileIndex * maxPagesPerFile + i} in its manager.
 */
final class PagedFileImpl implements PagedFile {

    private static final int HEADER_SIZE = 8;

    private final DiskFile mFile;

    private final PageManager mManager;

    private final Page.Factory mPageFactory;

    private final int mFileIndex;

    private final int mMaxPages;

    private int mNumberOfPages;

    PagedFileImpl(final DiskFile theFile, final PageManager theManager, final Page.Factory thePageFactory, final int theFileIndex) throws IOException {
        mFile = theFile;
        mManager = theManager;
        mPageFactory = thePageFactory;
        mFileIndex = theFileIndex;
        mMaxPages = theManager.getMaxNumberPagesPerFile();
        // A file shorter than the header, such as a new one, has no pages yet.
        mNumberOfPages = theFile.length() >= HEADER_SIZE ? (int) theFile.readLong(0) : 0;
    }

    @Override
    public IOFile getFile() {
        return mFile;
    }

    @Override
    public PageManager getPageManager() {
        return mManager;
    }

    @Override
    public int getPageSize() {
        return mManager.getPageSize();
    }

    @Override
    public synchronized int getNumberOfPages() {
        return mNumberOfPages;
    }

    private long pageID(final int theFilePageID) {
        // The cast to long comes before the multiplication, so large file indexes cannot overflow
        // int. File 2 with 1000 pages a file gives its page 5 the id 2005.
        return (long) mFileIndex * mMaxPages + theFilePageID;
    }

    private long filePosition(final int theFilePageID) {
        // Pages follow the header: with 4096 byte pages, page 3 starts at 8 + 3 * 4096 = 12296.
        return HEADER_SIZE + (long) theFilePageID * getPageSize();
    }

    @Override
    public synchronized Page getPage(final int theFilePageID) throws IOException {
        if (theFilePageID < 0 || theFilePageID >= mNumberOfPages) {
            throw new PageNotFoundException(pageID(theFilePageID));
        }
        return mPageFactory.create(this, filePosition(theFilePageID), pageID(theFilePageID));
    }

    @Override
    public synchronized Page newPage() throws IOException {
        if (mNumberOfPages >= mMaxPages) {
            // A full file gives null rather than an exception.
            return null;
        }
        // The count grows in memory only; the header is written later by flush or close.
        final int aFilePageID = mNumberOfPages++;
        return mPageFactory.create(this, filePosition(aFilePageID), pageID(aFilePageID));
    }

    private void writeHeader() throws IOException {
        if (mFile.mode() != IOFile.Mode.READ_ONLY) {
            mFile.writeLong(mNumberOfPages, 0);
        }
    }

    @Override
    public synchronized void flush() throws IOException {
        if (mFile.mode() != IOFile.Mode.READ_ONLY) {
            writeHeader();
            mFile.persist();
        }
    }

    @Override
    public synchronized void clear() throws IOException {
        // Only the count is reset and written. The page bytes stay in the file, and the file is
        // not persisted.
        mNumberOfPages = 0;
        writeHeader();
    }

    @Override
    public synchronized boolean repair(final int theMaxFilePage) throws IOException {
        // The count becomes the highest page in use plus one, so 9 gives 10. True means the header
        // was changed and persisted.
        if (mNumberOfPages == theMaxFilePage + 1) {
            return false;
        }
        mNumberOfPages = theMaxFilePage + 1;
        flush();
        return true;
    }

    @Override
    public synchronized void close() throws IOException {
        // Flushing first puts the latest count in the header before the file closes.
        flush();
        mFile.close();
    }

    @Override
    public String toString() {
        return mFile.toString();
    }
}
