/*
 * Collects settings for a page manager and passes them to PageManagerImpl in build, which rejects
 * a missing file size, page size or file name. The page factory is chosen from the single-page or
 * multi-page setting. The paged file factory is the PagedFileImpl constructor.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFileFactory;
import com.selrobex.common.io.disk.DiskDirectory;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 * Class for constructing and initializing a new {@link PageManager}.
 * </p>
 */
public final class PageManagerBuilder {

  /**
   * The value -1 marks a size as unset, so passing -1 explicitly to fileSize or pageSize makes
   * build fail as if nothing had been set.
   */
  private static final int NO_SIZE = -1;
  private int mPageSize = NO_SIZE;
  private long mFileSize = NO_SIZE;
  private boolean mClear = false;
  private String mFileName = null;
  private boolean mMultiPage = false;
  private boolean isReadOnly = false;

  public PageManagerBuilder fileName(String theFileName) {
    mFileName = theFileName;
    return this;
  }

  public PageManagerBuilder clear() {
    mClear = true;
    return this;
  }

  public PageManagerBuilder fileSize(long theSize) {
    mFileSize = theSize;
    return this;
  }

  public PageManagerBuilder pageSize(int theSize) {
    mPageSize = theSize;
    return this;
  }

  public PageManagerBuilder multiPage() {
    mMultiPage = true;
    return this;
  }

  public PageManagerBuilder singlePage() {
    mMultiPage = false;
    return this;
  }

  public PageManagerBuilder readOnly() {
    isReadOnly = true;
    return this;
  }

  public PageManager build(DiskDirectory theDirectory) throws IOException {
    Preconditions.checkArgument(mFileSize != NO_SIZE, "You must set a file size for the page manager.");
    Preconditions.checkArgument(mPageSize != NO_SIZE, "You must set a page size for the page manager.");
    Preconditions.checkArgument(mFileName != null, "You must specify a file name for the page manager");

    // The false argument marks the manager as not temporary, so constructing it clears the files
    // in the directory's temporary area. The clear setting decides whether existing page files are
    // deleted or kept, and a page size below 16 is rejected by the constructor.
    return new PageManagerImpl(theDirectory, mFileName, createPagedFileFactory(), createPageFactory(), mFileSize, mPageSize, mClear, false, isReadOnly);
  }

  private Page.Factory createPageFactory() {
    if (mMultiPage) {
      return new MultiPage.Factory();
    }
    else {
      return new SinglePage.Factory();
    }
  }

  private PagedFileFactory createPagedFileFactory() {
    return PagedFileImpl::new;
  }
}
