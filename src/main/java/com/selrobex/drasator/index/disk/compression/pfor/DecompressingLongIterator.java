/*
 * Iterates the longs of data written by a block compressor. It decompresses one block into a
 * reused array only when the previous block is used up. hasNext does the refilling and next relies
 * on it. A block of zero longs marks the end and stops all further reads of the data.
 */
package com.selrobex.drasator.index.disk.compression.pfor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.primitives.LongIterator;

/**
 * The longs of compressed data, decompressed a block at a time as they are read.
 */
final class DecompressingLongIterator implements LongIterator {

	private final BlockBasedLongArrayCompressor mCompressor;

	private final ByteReader mData;

	/**
	 * Sized by the compressor's largest block, so any block fits.
	 */
	private final long[] mBlock;

	private final DirectLongBufferWriter mWriter = new DirectLongBufferWriter();

	private int mIndex = 0;

	/**
	 * The number of longs decoded into the current block; mIndex is the next one to return.
	 */
	private int mLength = 0;

	private boolean mFinished = false;

	DecompressingLongIterator(final BlockBasedLongArrayCompressor theCompressor, final ByteReader theData) {
		mCompressor = theCompressor;
		mData = theData;
		mBlock = new long[theCompressor.getMaxBlockSize()];
	}

	@Override
	public boolean hasNext() {
		if (mIndex < mLength) {
			return true;
		}
		if (mFinished) {
			return false;
		}
		try {
			// Rewinds the writer to position 0, so each block overwrites the previous one from the
			// start.
			mWriter.setArray(mBlock);
			mLength = mCompressor.uncompressLazy(mData, mWriter);
			mIndex = 0;
		}
		catch (IOException e) {
			// Wrapped because hasNext cannot throw the checked IOException.
			throw new UncheckedIOException(e);
		}
		// Once the compressor reports 0 longs, mFinished keeps later calls from touching the data
		// again.
		mFinished = mLength == 0;
		return !mFinished;
	}

	@Override
	public long next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return mBlock[mIndex++];
	}
}
