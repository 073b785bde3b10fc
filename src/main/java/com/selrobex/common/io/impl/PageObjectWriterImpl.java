package com.selrobex.common.io.impl;

import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.io.ObjectWriterFactory;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * Default implementation of {@link PageObjectWriter}.
 *
 */
public class PageObjectWriterImpl<T> extends AbstractObjectWriter<T> implements PageObjectWriter<T> {

	/** Debug flag */
	private final static boolean DEBUG = false;

	/** Supplier of pages */
	private final PageManager mPageSupplier;

	/** Factory to create object writers */
	private final ObjectWriterFactory<T> mFactory;

	/** Listener for pages */
	private PageListener<T> mListener;

	/** Current page being written */
	private Page mCurrentPage;

	/** First object on the current page */
	private T mPageStart;

	/** Last object on the current page */
	private T mPageEnd;

	/** Current object count on page */
	private int mObjectCount;

	/** Byte limit for pages, -1 if none */
	private int mPageLimit = -1;

	/** Writer of objects to the current page */
	private ObjectWriter<T> mObjectWriter;

	/** Writer of bytes to the current page */
	private PageByteWriter mByteWriter;

	/** Debugging */
	private final StringBuilder mDebug = DEBUG ? new StringBuilder() : null;

	/**
	 * Initialize a new writer with the given supplier and factory.
	 */
	public PageObjectWriterImpl(PageManager thePageSupplier, ObjectWriterFactory<T> theFactory) {
		Preconditions.checkNotNull(thePageSupplier);
		Preconditions.checkNotNull(theFactory);

		mPageSupplier = thePageSupplier;
		mFactory = theFactory;
	}

	@Override
	public void limit(int thePageLimit) {
		mPageLimit = thePageLimit;

		if (mObjectWriter != null) {
			mByteWriter.limit(mPageLimit);
		}
	}

	@Override
	public void write(T theObject) throws IOException {
		// The first object of a page opens the page lazily, so a writer that never receives an
		// object never allocates one.
		if (mObjectCount == 0) {
			createPage();

			mPageStart = theObject;
		}

		// save our current position. If we overflow, meaning we couldn't successfully write this object, then
		// we reset back to this position. This way we know the page doesn't contain a corrupt object at the end
		final long aPagePos = mByteWriter.getPosition();
				
		mObjectWriter.write(theObject);

		// we've run out space on the page
		if (mByteWriter.isOverflowed()) {
			// Rewinding drops the partial bytes of the object that did not fit, so the flushed
			// page ends on a complete object.
			mByteWriter.setPosition(aPagePos);

			// flush the page to disk
			flushPage();

			// create a new page since we should have enough room to write this object now
			createPage();

			// and write our object
			mObjectWriter.write(theObject);

			// The object that overflowed becomes the first object of the new page.
			mPageStart = theObject;

			// An object must fit in an empty page; this is checked only when assertions are
			// enabled.
			assert !mByteWriter.isOverflowed() : "Cannot fit a single object in a page";
		}

		mPageEnd = theObject;
		mObjectCount++;
	}

	@Override
	public void cancel() {
		if (mObjectCount > 0) {
			// With no objects written no page is open, so there is nothing to free.
			mPageSupplier.freePage(mCurrentPage.getID());

			reset();
		}
	}

	@Override
	public void flush() throws IOException {

		flushPage();
	}

	@Override
	public void listener(PageListener<T> theListener) {
		mListener = theListener;
	}

	private void flushPage() throws IOException {
		if (mObjectCount > 0) {
			mObjectWriter.flush();

			if (mListener != null) {
				// The listener runs before reset() so that bytesWritten() still reads the current
				// page's writer.
				mListener.pageCreated(mCurrentPage.getID(), mPageStart, mPageEnd, mObjectCount, bytesWritten());
			}

			reset();
		}
	}

	private void reset() {
		mCurrentPage = null;
		mPageStart = mPageEnd = null;
		mObjectCount = 0;
		// The limit is cleared too, so a limit set through limit() applies only until the current
		// page is flushed or cancelled.
		mPageLimit = -1;

		mByteWriter = null;
		mObjectWriter = null;
	}

	private void createPage() throws IOException {
		mCurrentPage = mPageSupplier.newPage();
		mByteWriter = mCurrentPage.write();
		mObjectWriter = mFactory.writer(mByteWriter);

		if (mPageLimit != -1) {
			mByteWriter.limit(mPageLimit);
		}
	}

	@Override
	public int objectsWritten() {
		return mObjectCount;
	}

	@Override
	public int bytesWritten() {
		try {
			// Reports 0 when no page is open; positions beyond the int range clamp to
			// Integer.MAX_VALUE.
			return mByteWriter == null ? 0 : Ints.saturatedCast(mByteWriter.getPosition());
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
