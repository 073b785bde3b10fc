/*
 * Sorts a stream of elements by buffering them in memory and writing each full buffer as one
 * sorted run of compressed pages in a temporary page file. The page listener turns the pages of
 * each run into a closed page-id range kept in mBuckets. sort and skippableSort merge the
 * remaining buffer with one reader per stored range. value, values, sort and skippableSort wait on
 * mFlush before touching the buffer, so at most one background flush is pending at a time.
 */
package com.selrobex.drasator.index.disk.btree.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.ExtendedBufferList;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SortedIterators;
import com.selrobex.common.io.PageListener;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PageObjectWriter;
import com.selrobex.common.io.impl.PageObjectWriterImpl;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.SortedArray;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.PeekingIterator;
import shadow.com.google.common.google.common.collect.Range;
import shadow.com.google.common.google.common.util.concurrent.Futures;

/**
 * <p>A disk-based implementation of an {@link ExternalSorter} for putting data to disk during the course of sorting.</p>
 */
public final class DiskExternalSorter<T> implements ExternalSorter<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(DiskExternalSorter.class);

	private final SortedDataCompressor<T> mCompression;

	private final Comparator<T> mComparator;

	/**
	 * One closed page-id range per run, in flush order; a run written to pages 7, 8 and 9 is
	 * stored as [7, 9].
	 */
	private final List<Range<Long>> mBuckets;

	/**
	 * Capacity comes from ESTIMATED_SIZE; set to null when finishInternal writes out its contents
	 * or when close runs.
	 */
	private ExtendedBufferList<T> mBucket;

	private final ExecutorService mExecutor;
	/**
	 * Starts as a completed future, so the first waitForFlush returns at once.
	 */
	private Future<Void> mFlush;

	/**
	 * Number of elements already on disk, taken from each bucket's size before it is written.
	 */
	private long mAddedCount;

	private final PageManager mTempFile;

	/**
	 * Set by close and by the first sort or skippableSort; once set, flushNow refuses to write.
	 */
	private final AtomicBoolean mClosed = new AtomicBoolean(false);
	private final PageObjectWriter<T> mObjectWriter;
	private final PageRangeListener<T> mPageListener;

	public DiskExternalSorter(final PageManager theManager, final Options theOptions, final SortedDataCompressor<T> theCompression, final Comparator<T> theComparator) {
		Preconditions.checkNotNull(theComparator);
		mTempFile = theManager;
		mCompression = theCompression;
		mComparator = theComparator;

		final int theEstimatedSize = theOptions.get(IndexUpdateOptions.ESTIMATED_SIZE);
		mBucket = BufferLists.sortedLimited(theEstimatedSize);

		mBuckets = Lists.newArrayList();

		mPageListener = new PageRangeListener<>();
		mObjectWriter = new PageObjectWriterImpl<>(mTempFile, mCompression);
		mObjectWriter.listener(mPageListener);

		// A null executor makes flush run synchronously on the caller's thread.
		mExecutor = DrasatorExecutor.get();
		mFlush = Futures.<Void>immediateFuture(null);
	}

	@Override
	public Void value(final T theElement) throws IndexException {
		waitForFlush();
		// add returning true is taken as a full buffer, which is written out synchronously.
		if (mBucket.add(theElement)) {
			flushNow(mBucket);
		}
		return null;
	}

	@Override
	public void values(final BufferList<T> theBuffer) throws IndexException {
		waitForFlush();
		// If the buffer cannot take the whole batch, it is written out first; e.g. with capacity
		// 1000, 600 buffered and 500 incoming, the 600 are flushed and the 500 then fit.
		if (mBucket.size() + theBuffer.size() > mBucket.capacity()) {
			if (!mBucket.isEmpty()) {
				flushNow(mBucket);
			}

			// A batch larger than the whole capacity, e.g. 1500 against 1000, is copied into its
			// own fixed bucket and written as a single run.
			if (theBuffer.size() > mBucket.capacity()) {
				LOGGER.warn("Capacity overflow: {} > {}", theBuffer.size(), mBucket.capacity());
				BufferList<T> aTempBucket = BufferLists.fixed(theBuffer.size());
				aTempBucket.addAll(theBuffer);
				flushNow(aTempBucket);
				return;
			}
		}


		if (mBucket.addAll(theBuffer)) {
			// This flush may run in the background; the next call waits for it before reusing
			// mBucket, which flushNow clears when done.
			flush(mBucket);
		}
	}
	private void flush(final BufferList<T> aBucket) throws IndexException {
		if (mExecutor == null) {
			flushNow(aBucket);
		}
		else {
			mFlush = mExecutor.submit(() -> {
				flushNow(aBucket);
				return null;
			});
		}
	}
	/**
	 * Any failure of the pending flush, or an interruption while waiting, is rethrown wrapped in
	 * IndexException.
	 */
	private void waitForFlush() throws IndexException {
		try {
			mFlush.get();
		}
		catch (Exception e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Only mBucket is cleared afterwards; a temporary bucket from values is simply dropped.
	 */
	private void flushNow(final BufferList<T> aBucket) throws IndexException {
		if (mClosed.get()) {
			throw new CancellationException("DiskExternalSorter is already closed");
		}
		try {

			final int mBucketCount = aBucket.size();
			aBucket.sort(mComparator);

			PeekingIterator<T> aBucketIterator = aBucket.iterator();
			assert aBucketIterator.hasNext();

			final Range<Long> aRange = writeBucket(aBucketIterator);
			mBuckets.add(aRange);

			// the size of the buckets added
			mAddedCount += mBucketCount;

			// clear it out
			if (mBucket == aBucket) {
				mBucket.clear();
			}
		}
		catch (IOException e) {
			throw new IndexException(e);
		}
	}

	/**
	 * Flushing the writer makes every page of this run exist before the range is taken, so the
	 * range covers exactly this run.
	 */
	private Range<Long> writeBucket(final Iterator<T> bucketIter) throws IOException {
		mObjectWriter.write(bucketIter);
		mObjectWriter.flush();

		// report range of pages used
		return mPageListener.resetRange();
	}

	private Iterator<T> readBucket(final Range<Long> theRange) {
		return PageIterators.rangeIterator(mTempFile, mCompression, LongIterators.forRange(theRange.lowerEndpoint(), theRange.upperEndpoint()));
	}

	@Override
	public void finish() throws IndexException {
		// noop
	}


	private void finishInternal() throws IndexException {
		// With more than 100 runs on disk, the rest of the buffer is also written out, so the
		// merge reads it from disk like the other runs.
		if (mBuckets.size() > 100) {
			if (mBucket != null && !mBucket.isEmpty()) {
				flushNow(mBucket);
				mBucket = null;
			}
		}

		if (!mClosed.compareAndSet(false, true)) {
			return;
		}
		LOGGER.debug("{} buckets created", mBuckets.size());
	}

	@Override
	public Iterator<T> sort() throws IndexException {

		waitForFlush();
		finishInternal();

		SortedIterators.UnionBuilder<T> aIteratorsBuilder = SortedIterators.unionBuilder(mComparator, mBuckets.size()+1);

		if (mBucket != null && !mBucket.isEmpty()) {
			mBucket = mBucket.sort(mComparator);

			PeekingIterator<T> aBucketIt = mBucket.uniqueIterator();

			// With no disk runs, the buffer's iterator is the whole result and needs no union.
			if (mBuckets.isEmpty()) {
				return aBucketIt;
			} else {
				aIteratorsBuilder.add(aBucketIt);
			}
		}

		for (Range<Long> aBucket : mBuckets) {

			aIteratorsBuilder.add(Iterators.peekingIterator(readBucket(aBucket)));
		}
		return aIteratorsBuilder.build();
	}

	// duplicates removed in sort
	@Override
	public PeekingSkippingIterator<T> skippableSort() throws IndexException {

		waitForFlush();
		finishInternal();

		// Grows by one pairwise union per run; with runs A and B the result is union(B, union(A,
		// buffer)).
		SkippingIterator<T> aIt = SkippingIterators.emptyIterator();

		if (mBucket != null && !mBucket.isEmpty()) {
			mBucket = mBucket.sort(mComparator);
			mBucket.filterDuplicates();
			aIt = SortedArray.build(mBucket.array(), mBucket.size(), mComparator).iterator();
		}

		for (Range<Long> aBucket : mBuckets) {

			// Each page of the run is decompressed whole into a sorted array, so the run can skip
			// ahead.
			SkippingIterator<T> aBucketIt = PageIterators.skippingRangeIterator(mTempFile, mCompression, mComparator,
                                                                    LongIterators.forRange(aBucket.lowerEndpoint(), aBucket.upperEndpoint()));
			aIt = SkippingIterators.union(mComparator, aBucketIt, aIt);
		}

		return SkippingIterators.peekingIterator(aIt);
	}


	@Override
	public long size() {
		return mAddedCount + (mBucket == null ? 0 : mBucket.size());
	}

	@Override
	public void close() throws IndexException {
		mClosed.set(true);

		mBucket = null;

		// Clears, then closes the page file; if both steps fail, the exception from close is the
		// one thrown.
		if (mTempFile != null) {
			IOException ex = null;
			try {
				mTempFile.clear();
			}
			catch (IOException e) {
				ex = e;
			}
			finally {
				try {
					mTempFile.close();
				}
				catch (IOException e) {
					ex = e;
				}
			}

			if (ex != null) {
				throw new IndexException(ex);
			}
		}

		waitForFlush();
	}

	private static class PageRangeListener<T> implements PageListener<T> {

		private long mFirstPage = -1;
		private long mLastPage = -1;

		@Override
		public void pageCreated(final long thePageID, final T theFirst, final T theLast, final int theObjectCount, final int theByteCount) {
			if (mFirstPage == -1) {
				mFirstPage = thePageID;
			}

			// Pages of one run must have consecutive ids, because the run is read back as the
			// whole id range.
			assert mLastPage == -1 || mLastPage == thePageID-1;

			mLastPage = thePageID;
		}

		private Range<Long> resetRange() {
			// For example, pages 7, 8 and 9 give [7, 9]; both ends return to -1 so the next run
			// starts fresh.
			Range<Long> aRange = Range.closed(mFirstPage, mLastPage);
			mLastPage = -1;
			mFirstPage = -1;
			return aRange;
		}
	}
}
