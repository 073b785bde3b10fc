/*
 * Keeps a tree page's sorted elements either as the page's compressed bytes (lazy mode) or as a
 * decoded SortedArray (eager mode); isLazy is true exactly while mPageContents is set. Pages read
 * from storage start lazy, and new pages start eager and empty. Scans, getFirst and isEmpty decode
 * on the fly through LazySkippingIterator, each over its own clone of the byte reader. Lookups,
 * size, getLast and split iterators decompress the whole page once and leave it eager for good.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.CloneableByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.btree.TreePage;
import com.selrobex.drasator.index.disk.btree.TreePageManager;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.collect.PeekingIterator;

/**
 * <p>A lazy array-based tree page.</p>
 */
public class LazyArrayTreePage<T> extends AbstractTreePage<T> {

	private SortedArray<T> mData = null;

	private CloneableByteReader mPageContents;

	public LazyArrayTreePage(final TreePageManager<T> thePageManager, final Page thePage, final boolean theNew) throws IOException {
		super(thePageManager, thePage);
		if (theNew) {
			// A new page has no bytes to decode, so it starts eager with an empty array with room
			// for ten elements.
			mData = SortedArray.build((T[]) ArrayUtil.newArray(10), 0, comparator());
			abandonLaziness();
		}
        else {
			mPageContents = (CloneableByteReader) thePage.read();
		}
	}

	private LazyArrayTreePage(final LazyArrayTreePage<T> theOther) throws IOException {
		super(theOther);
		// A lazy copy shares the byte reader; each lazy iterator reads through its own clone, so
		// the shared reader's position is never used for scanning.
		if (theOther.isLazy()) {
			mPageContents = theOther.mPageContents;
		} else {
			mData = theOther.mData.copy();
		}
	}

	private SortedArray<T> getData() {
		return mData;
	}

	private void abandonLaziness() {
		mPageContents = null;
	}

	private void decompressEagerly() {
		try {
			// Rewinds first, because the position of the shared reader is not assumed to be at the
			// start.
			mPageContents.setPosition(0);
			mData = SortedArray.build(compressor().decompress(mPageContents), comparator());
			abandonLaziness();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private boolean isLazy() {
		return mPageContents != null;
	}

	@Override
	public T getFirst() {
		T aFirst = null;
		if (isLazy()) {
			// Decodes only up to the first element instead of the whole page.
			final SkippingIterator<T> aIter = iterator();
			return aIter.hasNext() ? aIter.next() : null;
		}
		else {
			aFirst = mData.first();
		}
		return aFirst;
	}

	@Override
	public T getLast() {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.last();
	}

	@Override
	public boolean isEmpty() {
		if (isLazy()) {
			return ! iterator().hasNext();
		} else {
        	return mData.size() == 0;
		}
	}

	@Override
	public boolean contains(final T theValue) {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.contains(theValue);
	}

	@Override
	public T get(final T theValue) throws IndexException {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.get(theValue);
	}

	@Override
	public SkippingIterator<T> iterator(final T theBegin, final T theEnd) {
        return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, theEnd) : mData.iterator(theBegin, theEnd);
	}

	@Override
	public SkippingIterator<T> iterator(final T theBegin, final T theEnd, final CancelCheck theCheck) {
		// The cancel check is ignored; the page is scanned without it.
		return iterator(theBegin, theEnd);
	}

	@Override
	public SkippingIterator<T> iterator(final T theBegin) {
        return isLazy() ? new LazySkippingIterator(mPageContents, theBegin, null) : mData.iterator(theBegin);
	}

	@Override
	public SkippingIterator<T> iterator(final T theBegin, final CancelCheck theCheck) {
		return iterator(theBegin);
	}

	@Override
	public PeekingSkippingIterator<T> iterator() {
        return isLazy() ? new LazySkippingIterator(mPageContents, null, null) : mData.iterator();
	}

	@Override
	public PeekingSkippingIterator<T> iterator(final CancelCheck theCheck) {
		return iterator();
	}

	@Override
    public List<SkippingIterator<T>> iterators(int theCount) {
		// TODO: handle this laziness situation
		if (isLazy())
			decompressEagerly();
        return mData.iterators(theCount);
    }


	@Override
	public long size() {
		if (isLazy()) {
			decompressEagerly();
		}
		return mData.size();
	}

	@Override
	public String toString() {
		return "LazyArrayTreePage(" + getID() + ")" + (isLazy() ? ", lazy mode" : ", eager mode");
	}

	/**
	 * Streams elements from the compressed bytes within [mBegin, mEnd), where a null bound leaves
	 * that side open; mCurrent holds one element already read and known to be inside the bounds.
	 */
	class LazySkippingIterator implements PeekingSkippingIterator<T> {

		private final ByteReader mPageReader;
		private final T mBegin;
		private final T mEnd;

		private final Comparator<T> mComparator;

		private PeekingIterator<T> mLazyDecompressor;

		private T mCurrent = null;

		private LazySkippingIterator(final CloneableByteReader theByteReader, final T theBegin, final T theEnd) {
			mComparator = LazyArrayTreePage.this.comparator();
			mPageReader = theByteReader.clone();
			mBegin = theBegin;
			mEnd = theEnd;
			reset();
			// Paired with markReleased in close.
			Disposables.markCreated(this);
		}

		@Override
		public void close() {
			Disposables.markReleased(this);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public Comparator<T> comparator() {
			return mComparator;
		}

		@Override
		public long estimatedSize() {
			return -1;
		}

		@Override
		public boolean hasNext() {
			if (mCurrent != null) {
				return true;
			}
			else if (mLazyDecompressor.hasNext()) {
				mCurrent = mLazyDecompressor.next();
				// The end bound is exclusive; with end 8, an element equal to 8 is rejected and
				// hasNext reports false.
				if (mEnd == null || getComparator().compare(mEnd, mCurrent) > 0) {
					return true;
				}
				mCurrent = null;
				return false;
			}
			else {
				return false;
			}
		}

		@Override
		public T next() {
			if (mCurrent == null && !hasNext()) {
				throw new NoSuchElementException();
			}
			return returnCurrent();
		}

		@Override
		public T peek() {
			if (mCurrent == null && !hasNext()) {
				throw new NoSuchElementException();
			}
			return mCurrent;
		}

		@Override
		public boolean skipTo(final T theElement) {
			T aElem = skipToBefore(theElement);
			return aElem != null;
		}

		/**
		 * Moves to the first element at or after theElement and keeps it in mCurrent so that next
		 * returns it. With elements 3, 5, 9 and end 8, skipTo(4) gives 5, while a later skipTo(6)
		 * reads 9, finds it at or past 8, and gives null.
		 */
		private T skipToBefore(final T theElement) {
			// A target at or past the end leaves nothing to return, so the elements below the end
			// are drained and the iterator ends.
			if (mEnd != null && getComparator().compare(theElement, mEnd) >= 0) {
				while (mLazyDecompressor.hasNext() && getComparator().compare(mLazyDecompressor.peek(), mEnd) < 0) {
					mLazyDecompressor.next();
				}
				mCurrent = null;
				return null;
			}
			else if (mCurrent != null && getComparator().compare(mCurrent, theElement) >= 0) {
				return mCurrent;
			}
			else {
				while (mLazyDecompressor.hasNext()) {
					mCurrent = mLazyDecompressor.next();
					if (mEnd != null && getComparator().compare(mCurrent, mEnd) >= 0) {
						break;
					} else if (getComparator().compare(theElement, mCurrent) <= 0) {
						return mCurrent;
					}
				}
				mCurrent = null;
			}
			return null;
		}

		private T returnCurrent() {
			final T aTmp = mCurrent;
			mCurrent = null;
			return aTmp;
		}

		@Override
		public void reset() {
			// Restarts decoding from byte 0 and reapplies mBegin, which makes the lower bound
			// inclusive.
			mCurrent = null;
			try {
				mPageReader.setPosition(0);
				mLazyDecompressor = compressor().decompressLazy(mPageReader);

				if (mBegin != null) {
					skipToBefore(mBegin);
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static class Factory implements TreePage.Factory {

		@Override
		public <T> TreePage<T> create(final TreePageManager<T> thePageManager, final Page thePage, final boolean theNew) throws IOException {
			return new LazyArrayTreePage<T>(thePageManager, thePage, theNew);
		}

	}
}
