package com.selrobex.common.io.impl;

import com.selrobex.common.io.IOFile;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.disk.DiskFile;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;

/**
 * <p>
 * A page manager that stores fixed-size pages (the size is given in the constructor) across a series of files.
 * It can create new pages and free pages so they can be handed out again.
 * </p>
 */

final class PageManagerImpl implements PageManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(PageManagerImpl.class);

  private static final long BEGIN_VALUE = -(Integer.MAX_VALUE + (long) 1);
  private static final long END_VALUE = -1;

  // Smallest page size accepted
  private static final int RESERVED_SIZE = 16;

  private static final AtomicInteger ID_GENERATOR = new AtomicInteger(0);

  /**
   * Unique per instance within the JVM, counting up from 0.
   */
  private final int mID = ID_GENERATOR.getAndIncrement();
  private final int mPageSize;
  private final long mMaxFilesize;
  private final int mMaxNumberPagesPerFile;
  private final Page.Factory mPageFactory;
  private final SerialFileCreator mFileCreator;
  private final List<PagedFile> mFiles;
  private PagedFile mLastFile = null;
  private final Lock mCreatePageLock = new ReentrantLock();
  private final ConcurrentLinkedQueue<Long> mFreePages;
  private final PagedFileFactory mPagedFileFactory;
  private boolean mHideFreePages = false;

  private boolean mClosed;

  /**
   * Creates a new page manager
   *
   * @param theDirectory    the directory where the data is stored
   * @param theFilename     the prefix of the files where the data is stored (several files will be created)
   * @param thePFFactory    the factory creating the paged files
   * @param thePageFactory  the class to use for representing granular, page-level file use.
   * @param theMaxFileSize  the maximum size of each file in bytes
   * @param thePageSize     the data size of each page being allocated
   * @param clear           whether existing files are cleared
   * @param theIsTemporary  whether this is a temporary manager; if not, the temporary directory is cleared
   * @param isReadOnly      whether the files are opened read-only
   * @throws IOException if an error occur when opening files or deleting if clear option is set
   */
  PageManagerImpl(DiskDirectory theDirectory, String theFilename, PagedFileFactory thePFFactory, Page.Factory thePageFactory, long theMaxFileSize, int thePageSize, boolean clear, boolean theIsTemporary, boolean isReadOnly) throws IOException {
    if (thePageSize < RESERVED_SIZE) throw new IllegalArgumentException("Page size too small: " + thePageSize);
    mPageSize = thePageSize;
    mMaxFilesize = theMaxFileSize;

    // 8 bytes of each file are kept out of page space, and the division rounds down. For example,
    // a 1,048,584-byte file with 4096-byte pages holds 256 pages.
    mMaxNumberPagesPerFile = (int) ((mMaxFilesize - 8L) / mPageSize);

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Page manager: %s/%s Page size: %,d Max file size: %,d Max pages per file: %,d ",
                                 theDirectory,
                                 theFilename,
                                 mPageSize,
                                 mMaxFilesize,
                                 mMaxNumberPagesPerFile));
    }

    mPagedFileFactory = thePFFactory;
    mPageFactory = thePageFactory;
    IOFile.Mode aMode = isReadOnly ? IOFile.Mode.READ_ONLY : IOFile.Mode.READ_WRITE;
    mFileCreator =
            new SerialFileCreator(theDirectory, theFilename, clear ? SerialFileCreator.DirectoryMode.CLEAR
                    : SerialFileCreator.DirectoryMode.KEEP_FIRSTS_ORDERED, aMode, mMaxFilesize);
    // Existing files are loaded in order, and their list index becomes their file ID. The last one
    // receives new pages.
    mFiles = initPagedFiles();
    if (! mFiles.isEmpty()) {
      mLastFile = mFiles.get(mFiles.size() - 1);
    }
    mClosed = false;

    // The free list always starts empty, even when existing files are opened.
    mFreePages = Queues.newConcurrentLinkedQueue();

    // Temporary managers skip this, so creating one does not wipe the temporary files of its
    // siblings.
    if (!theIsTemporary) {
      // A new page manager has created, so we must ensure any old temporary files are deleted
      theDirectory.getTemporary().clearFiles();
    }

    // should we double check we don't re-add free pages
    assert (mHideFreePages = true);
  }

  @Override
  public int getID() {
    return mID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getFreePageCount() {
    return mFreePages.size();
  }

  @Override
  public int getMaxNumberPagesPerFile() {
    return mMaxNumberPagesPerFile;
  }

  @Override
  public Page getPage(long theID) throws IOException {
    // Linear scan of the whole free queue.
    if (mHideFreePages && mFreePages.contains(theID)) {
      throw new PageNotFoundException(theID);
    }

    return getPageInternal(theID);
  }

  private Page getPageInternal(long thePageID) throws IOException {
    // Global IDs split into file and local page. With 256 pages per file, page 600 is file 2,
    // local page 88.
    int aFileID = (int) ((thePageID) / mMaxNumberPagesPerFile);

    int aFilePageID = (int) (thePageID - aFileID * mMaxNumberPagesPerFile);
    PagedFile aFile;
    mCreatePageLock.lock();
    try {
      if (aFileID >= mFiles.size()) throw new PageNotFoundException(thePageID);
      aFile = mFiles.get(aFileID);
    }
    finally {
      mCreatePageLock.unlock();
    }
    return aFile.getPage(aFilePageID);
  }

  @Override
  public Page getPage(long theID, boolean create) throws IOException {
    if (create) {
      try {
        // With no files every lookup would fail, so it goes straight to allocation.
        if (! mFiles.isEmpty()) {
          return getPage(theID);
        }
      }
      catch (PageNotFoundException e) {
        // ignore
      }

      Page aPage;
      // Free IDs are handed out first, then new ones. Pages allocated on the way to theID stay
      // allocated. If the first ID at or above theID overshoots it, an IOException is thrown.
      do {
        aPage = newPage();
      } while (aPage.getID() < theID);

      if (aPage.getID() != theID) {
        throw new IOException("Unable to create page " + theID);
      }
      return aPage;
    }
    else {
      return getPage(theID);
    }
  }

  @Override
  public int getPageSize() {
    return mPageSize;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void freePage(long thePageID) {
    // this check scans the whole free page queue
    if (mHideFreePages && mFreePages.contains(thePageID)) {
      throw new IllegalArgumentException("Page already free: " + thePageID);
    }

    mFreePages.add(thePageID);
  }

  @Override
  public Page newPage() throws IOException {
    // Freed IDs are reused before the files grow. The concurrent queue lets this poll run without
    // the lock.
    Long aPageID = mFreePages.poll();

    if (aPageID != null) {
      // Skips the free-page check, since this ID was just removed from the queue.
      return getPageInternal(aPageID);
    }
    else {
      return createPage();
    }
  }

  private Page createPage() throws IOException {
    // Serialises growth so two threads cannot each start a new file.
    mCreatePageLock.lock();
    try {
      if (mLastFile == null) {
        mLastFile = createNewFile();
      }
      Page aPage = mLastFile.newPage();
      // A null page is treated as the last file being full.
      if (aPage == null) {
        // Get a new file
        aPage = createNewFile().newPage();
      }
      return aPage;
    }
    finally {
      mCreatePageLock.unlock();
    }
  }

  private PagedFile createNewFile() throws IOException {
    if (mLastFile != null) {
      // flush the current file before moving on to a new one
      mLastFile.flush();
    }

    // The file ID is the list size before adding, so it equals the list index that getPageInternal
    // relies on.
    mLastFile = mPagedFileFactory.create(mFileCreator.next(), this, mPageFactory, mFiles.size());
    mFiles.add(mLastFile);
    return mLastFile;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void flush() throws IOException {
    // A no-op once closed.
    if (mClosed) return;

    IOException aException = null;

    // Every file is flushed even if one fails. Only the last exception is rethrown, and earlier
    // ones are lost.
    for (PagedFile aFile : mFiles) {
      try {
        aFile.flush();
      }
      catch (IOException ae) {
        aException = ae;
      }
    }

    if (aException != null)
      throw aException;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws IOException {
    // Repeated calls do nothing. Files are closed without an explicit flush here.
    if (! mClosed) {
      mClosed = true;
      for (PagedFile aFile : mFiles) {
        aFile.close();
      }
    }
  }

  private List<PagedFile> initPagedFiles() throws IOException {
    DiskFile[] aFiles = mFileCreator.getFiles();
    List<PagedFile> validPages = Lists.newArrayListWithExpectedSize(aFiles.length);

    for (DiskFile aFile : aFiles) {
      validPages.add(mPagedFileFactory.create(aFile, this, mPageFactory, validPages.size()));
    }

    return validPages;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() throws IOException {
    // Holding the create lock keeps pages from being created while files are cleared. Afterwards
    // the next createPage starts again from file 0.
    mCreatePageLock.lock();

    try {
      for (PagedFile aFile : mFiles) {
        aFile.clear();
        aFile.close();
      }
      mFileCreator.reload(SerialFileCreator.DirectoryMode.CLEAR);
      mFiles.clear();
      mLastFile = null;
      mFreePages.clear();

      assert (mFiles.size() == 0);
    }
    finally {
      mCreatePageLock.unlock();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public long size() {
    // Assumes every file but the last is full. For example, 3 files of 256 pages with 10 in the
    // last gives 2*256+10 = 522.
    return mLastFile == null ? 0 : (mFiles.size() - 1) * getMaxNumberPagesPerFile() + mLastFile.getNumberOfPages();
  }

  @Override
  public boolean repair(final long theMaxPage) throws IOException {
    // theMaxPage must fall in the last file. Earlier files are repaired as full, and the last one
    // up to its local index. For example, with 256 per file, page 600 repairs files 0 and 1 up to
    // 255 and file 2 up to 88.
    int aFileID = (int) (theMaxPage / mMaxNumberPagesPerFile);
    if (aFileID != mFiles.size() - 1) {
      throw new IOException("Cannot repair page manager metadata, inconsistent file IDs: " + aFileID + " != " + (mFiles.size() - 1));
    }
    // Repair all files excluding the current one
    boolean aRepaired = false;
    for (int i = 0; i < aFileID; i++) {
      aRepaired |= mFiles.get(i).repair(mMaxNumberPagesPerFile - 1);
    }
    // Repair the current file using theMaxPage
    int aMaxFilePage = (int) (theMaxPage - aFileID * mMaxNumberPagesPerFile);
    aRepaired |= mFiles.get(aFileID).repair(aMaxFilePage);

    return aRepaired;
  }

  @Override
  public PageManager createTempManager() throws IOException {
    DiskDirectory mTempDirectory = mFileCreator.getDirectory().getTemporary();

    String aTempName = mTempDirectory.getTempFilenamePart();

    // The temporary manager lives in the temporary directory, is cleared on creation and is always
    // read-write. It is marked temporary so that it does not clear the directory it lives in.
    return new PageManagerImpl(mTempDirectory, aTempName, mPagedFileFactory, mPageFactory, mMaxFilesize, mPageSize, true, true, false);
  }
}
